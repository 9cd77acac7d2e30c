package com.ws.wbem;

/**
 * The life-cycle indications of an instance, each knowing its indication class.
 */
public enum IndicationType {
   /**
    * IndicationManager compares these names, ignoring case, with the class after FROM in an active
    * query.
    */
   InstanceCreation("CIM_InstCreation"),
   InstanceModification("CIM_InstModification"),
   InstanceDeletion("CIM_InstDeletion");

   private final String mClassName;

   private IndicationType(String className) {
      mClassName = className;
   }

   public String getClassName() {
      return mClassName;
   }
}
