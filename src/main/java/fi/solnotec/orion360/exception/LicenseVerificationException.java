package fi.solnotec.orion360.exception;

/**
 * Thrown to indicate that license verification check failed.
 * 
 */
public class LicenseVerificationException extends RuntimeException {
   static final long serialVersionUID = 1L;

   /** Verification reports acquired during validation */
   public String[] validationReports = new String[0];

   /***
    * Constructs exception with given cause
    */
   public LicenseVerificationException(Throwable tr) {
      // validationReports keeps its empty default on this path.
      super(tr);
   }
   
   /***
    * Constructs with specified detail message and verification reports 
    * @param message
    * @param reports
    */
   public LicenseVerificationException(String message,String[] reports) {
      super(message);
      // Stores the caller's array as given; a null reports leaves the field null.
      this.validationReports = reports;
   }
}
