/*
 * Tests FQLParser. getFQLParser builds it from a query language, a query, a class path and an
 * operation, and evaluate then decides whether the fixed JOB instance matches. JOB holds a string,
 * a uint16, an untyped boolean, a null string and a reference to a Test_Volume path, so every
 * value kind and the null case meet a comparison. The tests check acceptance of empty queries,
 * refusal codes, comparisons for each kind, and the precedence of NOT, AND and OR.
 */
package com.ws.wbem.query.fql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;

import org.junit.Test;

public class FQLParserTest {
   /**
    * The value of JOB's Affected property. Its toString form,
    * root/test:Test_Volume.DeviceID="vol1", is the text the reference query quotes.
    */
   private static final CIMObjectPath VOLUME = new CIMObjectPath(null, null, null, "root/test", "Test_Volume",
         new CIMProperty[] { new CIMProperty("DeviceID", CIMDataType.STRING_T, "vol1", true) });
   /**
    * DeleteOnCompletion has a null type but a Boolean value, so the boolean tests pass only if the
    * parser goes by the value itself. ErrorDescription exists but holds null.
    */
   private static final CIMInstance   JOB    = new CIMInstance(new CIMObjectPath(null, null, null, "root/test", "CIM_ConcreteJob", null),
         new CIMProperty[] { new CIMProperty("Name", CIMDataType.STRING_T, "Backup", false),
               new CIMProperty("PercentComplete", CIMDataType.UINT16_T, 50, false),
               new CIMProperty("DeleteOnCompletion", null, Boolean.TRUE, false),
               new CIMProperty("ErrorDescription", CIMDataType.STRING_T, null, false),
               new CIMProperty("Affected", new CIMDataType("Test_Volume"), VOLUME, false) });

   /**
    * Parses in DMTF:FQL against JOB's own path for an enumeration, then evaluates JOB. A parse
    * failure propagates as WBEMException.
    */
   private static boolean matches(String query) throws WBEMException {
      return FQLParser.getFQLParser("DMTF:FQL", query, JOB.getObjectPath(), WBEMOperation.ENUMERATEINSTANCES).evaluate(JOB);
   }

   /**
    * Returns the status code getFQLParser throws. Building the parser alone must fail, since
    * evaluate is never called.
    */
   private static int refusal(String language, String query) {
      return assertThrows(WBEMException.class, () -> FQLParser.getFQLParser(language, query, JOB.getObjectPath(), WBEMOperation.ENUMERATEINSTANCES)).getID();
   }

   @Test
   public void noQueryKeepsEverything() throws WBEMException {
      // A null query with a null language, and a blank query even under WQL, both build a parser
      // that accepts everything.
      assertTrue(FQLParser.getFQLParser(null, null, JOB.getObjectPath(), WBEMOperation.ENUMERATEINSTANCES).evaluate(JOB));
      assertTrue(FQLParser.getFQLParser("WQL", " ", JOB.getObjectPath(), WBEMOperation.ENUMERATEINSTANCES).evaluate(JOB));
   }

   @Test
   public void refusesOtherLanguagesAndBadQueries() {
      // A real query in WQL, or with no language named, is refused as an unsupported language,
      // code 14.
      assertEquals(WBEMException.CIM_ERR_QUERY_LANGUAGE_NOT_SUPPORTED, refusal("WQL", "Name = 'Backup'"));
      assertEquals(WBEMException.CIM_ERR_QUERY_LANGUAGE_NOT_SUPPORTED, refusal(null, "Name = 'Backup'"));
      // Each query is malformed in one way: a missing operand, unquoted text, an unbalanced
      // parenthesis or quote, a doubled operator, a dangling keyword, two comparisons with no
      // joining word, a keyword used as a property, or trailing text. Each must give code 15. The
      // query serves as the assertion message, so a failure names it.
      for (String bad : new String[] { "Name", "Name =", "Name = Backup", "= 'Backup'", "Name = 'Backup' AND", "(Name = 'Backup'",
            "Name = 'Backup')", "Name = 'Backup", "Name == 'Backup'", "Name = 'Backup' Name = 'x'", "AND = 1", "Name = 'x' ; drop" }) {
         // The lower-case language name shows that the language is matched ignoring case.
         assertEquals(bad, WBEMException.CIM_ERR_INVALID_QUERY, refusal("dmtf:fql", bad));
      }
   }

   @Test
   public void comparesByValueKind() throws WBEMException {
      assertTrue(matches("Name = 'Backup'"));
      // Matching string values is case-sensitive, though property names and keywords are not.
      assertFalse(matches("Name = 'backup'"));
      assertTrue(matches("Name <> 'Restore'"));
      // Strings order lexically, and Backup lies at or above 'Backup' and below 'C'.
      assertTrue(matches("Name < 'C' and Name >= 'Backup'"));
      // Numbers compare as numbers, not as text.
      assertTrue(matches("PercentComplete > 9"));
      // The decimal 50.0 equals the stored 50, while < 50 fails because 50 is not below itself.
      assertTrue(matches("PercentComplete <= 50.0"));
      assertFalse(matches("PercentComplete < 50"));
      assertTrue(matches("DeleteOnCompletion = true"));
      // FALSE, written in capitals, still reads as false, so the stored true does not equal it.
      assertFalse(matches("DeleteOnCompletion = FALSE"));
      // Quotes the Test_Volume path's text; for example the query becomes Affected =
      // 'root/test:Test_Volume.DeviceID="vol1"'.
      assertTrue(matches("Affected = '" + VOLUME + "'"));
   }

   @Test
   public void missingOrNullPropertiesNeverCompare() throws WBEMException {
      // A missing or null property makes every comparison false, even <>, so Missing <> 'x' fails
      // although nothing equals 'x'.
      assertFalse(matches("Missing <> 'x'"));
      assertFalse(matches("ErrorDescription <> 'x'"));
      // NOT turns that false comparison into true.
      assertTrue(matches("NOT ErrorDescription = 'x'"));
   }

   @Test
   public void logicAndPrecedence() throws WBEMException {
      // AND binds tighter than OR, and NOT tighter than AND: false OR (true AND true) gives true.
      // Lower-case property names still find their properties.
      assertTrue(matches("name = 'x' OR percentcomplete = 50 AND NOT Name = 'y'"));
      // The parentheses group the OR first: (false OR true) AND NOT true gives false.
      assertFalse(matches("(Name = 'x' OR PercentComplete = 50) AND NOT Name = 'Backup'"));
      assertFalse(matches("Name = 'x' or Name = 'y'"));
      // NOT (false AND true) gives true.
      assertTrue(matches("NOT (Name = 'x' AND PercentComplete = 50)"));
   }
}
