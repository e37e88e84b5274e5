package fi.solnotec.orion360.exception;

/***
 * This exception is thrown by methods that are not supported by an object instance. 
 *
 */
public class NotSupportedException extends Exception {
   private static final long serialVersionUID = 1L;

   /***
    * Constructs with specified detail message
    * 
    * @param message
    */
   public NotSupportedException(String message) {
      // Checked, unlike LicenseVerificationException, so callers must catch or declare it.
      super(message);
   }
}
