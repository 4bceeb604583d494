/*
 * Names three deployment modes, each with a fixed display string that also serves as the accepted
 * system-property value. The property is read once, during class initialization, and static
 * queries report the chosen mode.
 */
package com.novell.nam.common.util;

public enum DeploymentMode {
   SINGLE_MACHINE {
      public String toString() {
         return "SingleMachine";
      }
   },
   MULTIPLE_MACHINES {
        public String toString() {
         return "MultipleMachines";
      }
   },
   MAG_APPLIANCE {
        public String toString() {
         return "MAGAppliance";
      }
   };
   
   /**
    * The property key is read only in the static block, so changing this field after the class is
    * loaded has no effect.
    */
   public static String DEPLOYMENT_MODE = "com.novell.nam.common.util.DeploymentMode";
   
   private static DeploymentMode currentDeploymentMode = MULTIPLE_MACHINES;
   
   static {
      String deploymentType = System.getProperty(DEPLOYMENT_MODE, MULTIPLE_MACHINES.toString());
      // Matching is exact and case-sensitive. Any other value, such as "singlemachine" or an
      // absent property, falls back to MULTIPLE_MACHINES.
      currentDeploymentMode = deploymentType.equals(SINGLE_MACHINE.toString()) ? SINGLE_MACHINE : (deploymentType.equals(MAG_APPLIANCE.toString()) ? MAG_APPLIANCE : MULTIPLE_MACHINES);   
   }
   
   public static DeploymentMode getDeploymentMode() {
      return currentDeploymentMode;
   }
   
   public static boolean isSingleMachine() {
      return currentDeploymentMode.equals(SINGLE_MACHINE);
   }
   
   public static boolean isMAGAppliance() {
      return currentDeploymentMode.equals(MAG_APPLIANCE);
   }
   
   public static void main(String[] args) {
      System.out.println(DeploymentMode.isSingleMachine());
   }
}
