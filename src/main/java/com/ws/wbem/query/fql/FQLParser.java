/*
 * getFQLParser turns a query into tokens once and checks them with a dry run of the same
 * recursive-descent methods that evaluate later uses; evaluate then walks the stored tokens again
 * for each instance. orExpression calls andExpression, which calls unary, which calls comparison
 * or orExpression again for parentheses, so AND binds tighter than OR. All these methods share the
 * cursor mPos and the instance mInstance, which is why evaluate is synchronized and resets both
 * before each walk.
 */
package com.ws.wbem.query.fql;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;

/**
 * Filters instances by a DMTF:FQL query: properties compared with literals by =, &lt;&gt;, &lt;,
 * &lt;=, &gt; and &gt;=, joined by AND, OR, NOT and parentheses. Literals are quoted strings,
 * numbers, TRUE and FALSE; keywords and property names ignore case. A null or empty query keeps
 * every instance.
 */
public class FQLParser {
   // Constants.
   private static final String  FQL_LANGUAGE = "DMTF:FQL";
   /**
    * Four alternatives follow optional white space: a quoted string, an operator, a signed number
    * and a word. Two-character operators are tried first, so "<=" is not split into "<" and "=";
    * for "Name<>'x'" the tokens are Name, <> and 'x'.
    */
   private static final Pattern TOKEN        = Pattern.compile("\\s*(?:('[^']*')|(<>|<=|>=|[=<>()])|([-+]?\\d+(?:\\.\\d+)?)|([A-Za-z_]\\w*))");

   // Instance variables.
   private final ArrayList<String> mTokens = new ArrayList<String>();
   /**
    * Index of the next token. mInstance stays null during the dry run, which makes every
    * comparison false while its syntax is still checked.
    */
   private       int               mPos;
   private       CIMInstance       mInstance;

   private FQLParser() {
   }

   /**
    * @throws WBEMException CIM_ERR_QUERY_LANGUAGE_NOT_SUPPORTED for a language other than
    *            DMTF:FQL, CIM_ERR_INVALID_QUERY for a query that does not parse
    */
   public static FQLParser getFQLParser(String queryLanguage, String query, CIMObjectPath path, WBEMOperation operation) throws WBEMException {
      FQLParser parser = new FQLParser();
      // A blank query returns before the language check, so it is accepted under any language and
      // evaluate keeps every instance.
      if ((null == query) || (0 == query.trim().length())) {
         return parser;
      }
      if (!FQL_LANGUAGE.equalsIgnoreCase(queryLanguage)) {
         throw new WBEMException(WBEMException.CIM_ERR_QUERY_LANGUAGE_NOT_SUPPORTED, queryLanguage + " is not supported for " + operation);
      }

      Matcher m = TOKEN.matcher(query);
      int end = 0;
      // Each match must start where the last one ended, so the first gap stops the loop: in "a =
      // #1" the tokens stop after "=", the rest "#1" is left over, and the query is refused.
      while (m.find() && (m.start() == end) && (m.end() > end)) {
         end = m.end();
         parser.mTokens.add(m.group().trim());
      }
      // A dry run over the tokens, with no instance, checks the grammar once here.
      if ((0 != query.substring(end).trim().length()) || !parser.parses()) {
         throw new WBEMException(WBEMException.CIM_ERR_INVALID_QUERY, "Invalid query for " + operation + " on " + path.getObjectName() + ": " + query);
      }
      return parser;
   }

   public synchronized boolean evaluate(CIMInstance instance) {
      if (mTokens.isEmpty()) {
         return true;
      }
      mInstance = instance;
      mPos = 0;
      return orExpression();
   }

   private boolean parses() {
      try {
         mPos = 0;
         orExpression();
         // The walk must use up every token: "a = 1 b" parses "a = 1" and stops with b left over,
         // so the query fails.
         return mPos == mTokens.size();
      } catch (IllegalArgumentException e) {
         return false;
      }
   }

   private boolean orExpression() {
      boolean result = andExpression();
      while (accept("OR")) {
         // The non-short-circuit |= here and &= below always parse the right-hand operand, so the
         // cursor moves past it even when the result is already known.
         result |= andExpression();
      }
      return result;
   }

   private boolean andExpression() {
      boolean result = unary();
      while (accept("AND")) {
         result &= unary();
      }
      return result;
   }

   private boolean unary() {
      if (accept("NOT")) {
         return !unary();
      }
      if (accept("(")) {
         boolean result = orExpression();
         // A missing closing parenthesis throws through expect, and parses() turns that into
         // false.
         expect(accept(")"));
         return result;
      }
      return comparison();
   }

   private boolean comparison() {
      String property = next();
      // A property name must be a word that is not a keyword, so "TRUE = 1" is refused.
      expect(property.matches("[A-Za-z_]\\w*") && !isKeyword(property));
      String op = next();
      expect(op.matches("<>|<=|>=|[=<>]"));
      String literal = next();
      boolean text = literal.startsWith("'");
      boolean bool = literal.equalsIgnoreCase("TRUE") || literal.equalsIgnoreCase("FALSE");
      expect(text || bool || literal.matches("[-+]?\\d+(\\.\\d+)?"));
      // A missing property gives null and so false for every operator, <> included.
      Object value = (null != mInstance) ? mInstance.getPropertyValue(property) : null;
      if (null == value) {
         return false;
      }

      // Numbers compare as numbers and TRUE or FALSE as booleans; anything else by its text.
      int cmp;
      if (text) {
         // Quotes are stripped and the texts compare character by character: a value 10 against
         // '9' compares "10" with "9" and comes out less.
         cmp = value.toString().compareTo(literal.substring(1, literal.length() - 1));
      } else if (bool && (value instanceof Boolean)) {
         cmp = ((Boolean)value).compareTo(Boolean.valueOf(literal));
      } else if (!bool && (value instanceof Number)) {
         // Through BigDecimal, 10 against 9.5 is greater, and 1 against 1.0 is equal.
         cmp = new BigDecimal(value.toString()).compareTo(new BigDecimal(literal));
      } else {
         // A TRUE or FALSE literal against a non-Boolean value is lower-cased and compared with
         // the value's text; a number against a non-Number value compares as text.
         cmp = value.toString().compareTo(bool ? literal.toLowerCase() : literal);
      }
      if (op.equals("=")) {
         return 0 == cmp;
      } else if (op.equals("<>")) {
         return 0 != cmp;
      } else if (op.equals("<")) {
         return cmp < 0;
      } else if (op.equals("<=")) {
         return cmp <= 0;
      } else if (op.equals(">")) {
         return cmp > 0;
      }
      // Only >= is left, because the grammar check already limited the operator.
      return cmp >= 0;
   }

   private static boolean isKeyword(String token) {
      return token.equalsIgnoreCase("AND") || token.equalsIgnoreCase("OR") || token.equalsIgnoreCase("NOT")
            || token.equalsIgnoreCase("TRUE") || token.equalsIgnoreCase("FALSE");
   }

   private boolean accept(String token) {
      // Keywords match in any case; at the end of the tokens nothing matches.
      if ((mPos < mTokens.size()) && mTokens.get(mPos).equalsIgnoreCase(token)) {
         mPos++;
         return true;
      }
      return false;
   }

   private String next() {
      // Reading past the last token throws, so a cut-off comparison such as "a =" fails to parse.
      expect(mPos < mTokens.size());
      return mTokens.get(mPos++);
   }

   private static void expect(boolean condition) {
      if (!condition) {
         throw new IllegalArgumentException();
      }
   }
}
