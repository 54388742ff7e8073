/*
 * Maps an error code to its English message text. The caller passes the code as a string, getMsg
 * hands it to the nested enum, and the enum resolves it with Enum.valueOf, so the code must
 * exactly match a constant's name. Each constant holds its text as a field set through the
 * constructor. No other state is kept, and nothing has to be called first, so lookups can run in
 * any order. A code with no matching constant raises an exception rather than returning a fallback
 * text.
 */
package cn.com.talvevo.mctk.internationalization;

/**
 * Supplies English texts to whatever reads messages through ILanguageProvider. All the message
 * data lives in the nested enum, so this class holds no state of its own.
 */
public class EnProvider implements ILanguageProvider {
	@Override
	public String getMsg(String msg) {
		return MessageDec.getDec(msg);
	}

	/**
	 * Each constant's name is the lookup key and its constructor argument is the English text.
	 * Several keys share the same text, for example C0000001 and C0100001. Each lookup matches
	 * only on the name, so each key stays independent even when its text repeats another. The text
	 * is returned exactly as written, including trailing spaces (C0200502) and full-width
	 * punctuation (C0000000).
	 */
	public enum MessageDec {
		C0000000("Error initializing Certificate Manager！"),
		C0000001("Error in read certificate!"),
		C0000003("Initializing key type mismatch!"),
		C0000116("No SD storage, the path cannot be set."),
		C0000117("Hard key failed to set path."),
		C0000118("Soft key cannot use this function."), 
		C0000119("Get card number exception."),
		C0000202("Password error."), 
		C0000203("Not initialized yet."), 
		C0100001("Error in read certificate!"),
		C0100002("Failed to read certificate!"),
		C0100003("The certificate is empty"),
		C0100004("No matching certificate!"),
		C0100101("Certificate password is empty."),
		C0100102("Authorization code of the certificate is null."),
		C0100103("Failed to request certificate!"),
		C0100104("Failed to generate request data!"),
		C0100105("Unable to get accreditation data!"),
		C0100106("Failed to generate pfx certificate！"),
		C0100107("Error in generating Cryptographic P10 request data！"),
		C0100108("Error in generating P10 request data!"),
		C0100109("Failed to generate digest value!"),
		C0100110("Failed to parse the P12 certificate, possibly due to wrong password!"),
		C0100111("Failed to import certificate!"),
		C0100112("Failed to import certificate. The imported certificate does not match P10!"),
		C0100113("Certificate public key does not correspond!"),
		C0100114("Certificate type mismatch!"),
		C0100118("Failed to get your certificate authorization code."), 
		C0100119("Failed to get certificate serial number!"),
		C0100120("Error in importing Pfx file, possibly due to wrong password!"),
		C0100121("Error in importing file type!"), C0100122("The sm2 file is missing!"),
		C0100123("Failed to read sm2 file!"), C0100124("The parameter is incomplete!"),
		C0100125("Please enter a device type！"), C0100126("Please enter the unique code!"),
		C0100127("Failed to initiate certificate request!"),
		C0100128("Please enter a Device ID!"), C0100129("Failed to generate message content!"),
		C0100130("Error in updating certificate status."), C0100133("Response message is null."),
		C0100134("Abnormal message format."),
		C0100135("Exception in getting signature data."),
		C0100136("Get certificate key length error."), C0100137("Password generation error."),
		C0100138("Error in obtaining organization information."),
		C0100139("Error in obtaining application information."),
		C0100140("Error getting unlocking information."),
		C0100141("Application submitted successfully."), C0100142("Certificate extension application under review."),
		C0100143("The application for extension was rejected!"), C0100144("Please add user information!"),
		C0100145("xml content is null!"), C0100146("XML that come from The CA SERVER format error！"),
		C0100147("Wrong encoding format！"), C0100148("Error reading data！"),
		C0100149("XML that come from The CA SERVER format error."), C0100150("Decryption of secret key failed!"),
		C0100151("P7b parsing failed!"), C0100152("Failed to import RSA Dual Certificate!"),
		C0100153("Failed to import RSA certificate!"), C0100154("Failed to import SM2 Dual certificates!"),
		C0100155("Failed to import SM2 certificate!"), C0100156("Certificate alias is empty!"),
		C0100157("Password is empty!"), C0100158("P7b is empty!"), C0100202("Certificate password error!"),
		C0100301("Failed to delete certificate!"), C0100401("Error generating certificate data!"),
		C0100402("Failed to modify the password. The original password may be wrong!"),
		C0100701("Pin code error!"), C0100702("The length of pin code shall not be less than 4 characters!"),
		C0100703("Error parsing public key certificate!"), C0100704("Certificate does not exist!"),
		C0100705("Error verifying certificate validity!"), C0100706("Root certificate is empty!"),
		C0100707("Dual certificate templates are not supported!"), C0100708("Import data is empty"),
		C0100709("Encode is empty"),
		C0200201("Error in generating signature data!"), C0200202("Certificate password error！"),
		C0200203("Signature algorithm does not match the certificate type!"),
		C0200204("Signature algorithm cannot be null!"), C0200001("Failed to parse P7 structure"),
		C0200002("Failed to read the certificate object from the mobile phone according to the certificate alias and password!"),
		C0200003("Failed to traverse object from mobile phone"), C0200004("No certificate to do business"),
		C0200005("Error getting soft Library"), C0200006("Failed to do P7 signature business"),
		C0200007("Failed to load P7 object"), C0200008("Failed to get P7 object parameters during signature verification"),
		C0200009("P7 signature verification failed"),
		C0200010("The signature result is not a detach structure. Detach signature verification failed"),
		C0200011("The signature result is not an attach structure, and the attach signature verification failed"),
		C0200012("P1 signature failed"), C0200013("Original text cannot be empty"),
		C0200014("Summary algorithm cannot be empty"),
		C0200015("Signature result cannot be empty when checking signature"), C0200016("P1 signature verification failed"),
		C0200017("Summary algorithm is not supported"), C0200018("Failed to request certificate!"),
		C0200019("Failed to read the certificate from the soft library"),
		C0200020("Failed to get soft library storage object"), C0200021("Failed to get hard library storage object"),
		C0200022("Failed to verify APK signature"), C0200023("Apk signature verification root certificate failed"),
		C0200024("Failed to verify APK signature construction certificate"),
		C0200025("The signature certificate information is empty. Please verify the APK signature first"),
		C0200026("Decryption failed"), C0200027("CBC algorithm needs to set vector"),
		C0200028("The vector length of CBC algorithm is not 16 bits"), C0200029("Encryption failed"),
		C0200030("Decryption failed"), C0200031("Error generating symmetric key and algorithm"),
		C0200032("Envelope making error"), C0200033("Unpacking error"), C0200034("This symmetry algorithm is not supported"),
		C0200035("Public key is empty"), C0200036("Mac calculation error"), C0200037("MOF signature exception"),
		C0200038("MOF verification signature exception"), C0200039("Encryption algorithm cannot be empty"),
		C0200040("Envelope making certificate cannot be empty"),
		C0200041("The envelope certificate cannot be empty. The envelope data cannot be empty."),
		C0200501("Failed to connect to gateway!"), C0200502("Connection timed out!  "),
		C0200503("Identity verification failed or authentication expired! "), C0200601("The proxy service is not on or was closed!"),
		C0200602("No eligible apps were found!"), C0200603("Failed to create proxy service!"),
		C0200129("The scanning content of Contoso QR code generated is abnormal!"),
		C0200701("Pin code error！"), C0200703("Certificate password error!"),
		C0200704("Certificate reading error!"), C0200705("Signature operation error!"),
		C0200706("Certificate password error!"), C0200000("Incorrect QR code format!"),
		C0200707("Error generating offline token !"), C0200708("Failed to connect to multifactor server !"),
		C0200709("Parsing message error!"), C0200710("Message coding error!"),
		C0200711("Please bind the device first!"), C0200712("The parameter is inconsistent with the binding information!"),
		C0200713("src is empty!"), C0200714("time is empty!"),
		/**
		 * Messages for failures in reaching or talking to a server. Lookup matches the whole name,
		 * so a caller must pass "NE004" and not "NE4".
		 */
		NE000("Access server unknown exception!"), 
		NE001("Unrecognized URL!"),
		NE002("Server access denied!"), 
		NE003("Socket object cannot be bound to the specified IP address or port!"),
		NE004("Server connection timeout!"), 
		NE005("Server request timeout!"), 
		NE006("URL protocol, format or path error!"),
		NE007("Unsupported encoding type!"), 
		NE008("Httpclient creation exception!"), 
		NE009("XML parsing exception!"),
		NE010("Socket creation exception!"), 
		NE011("Unsupported format type!"), 
		NE012("JSON parsing exception!"), 
		NE013("Server response exception!"), 
		NE014("Abnormal IO response!"), 
		NE015("Please import the root certificate!"), 
		NE016("Error in creating sslfactory!"),
		/**
		 * Messages for server address and response problems, and for checks on the LIC file and
		 * its signature, validity period and hardware fingerprint.
		 */
		C0400000("Server address error!"),
		C0400001("Server port error!"),
		C0400002("The response message is empty!"),
		C0400003("Response message format error!"),
		C0400004("The server returned an exception!"),
		C0400005("Failed to verify signature!"),
		C0400006("Exception initializing soft library!"),
		C0400007("Signature value is null!"),
		C0400008("The certificate is empty!"),
		C0400009("Hardware fingerprint is empty!"),
		C0400010("Hash value is null!"),
		C0400011("Hardware fingerprint mismatch!"),
		C0400012("Certificate conversion exception!"),
		C0400013("LIC file does not exist!"),
		C0400014("Exception parsing local LIC file!"),
		C0400015("Please run in the sub thread!"),
		C0400016("Please call register interface first!"),
		C0400017("Failed to verify LIC signature!"),
		C0400018("LIC has expired, please contact business!"),
		C0400019("LIC signature value configuration is null!"),
		C0400020("LIC validity period configuration is empty!"),
		C0400021("Illegal LIC file!"),
		C0400022("Exception getting LIC attribute!"),
		C0400023("LIC type exception!"),
		/**
		 * Messages for PIN failures. For example, getMsg("A000025") goes through getDec and
		 * valueOf to this group's constant and returns "The Pin locked".
		 */
		A000005("The Pin code is wrong"),
		A000006("Illegal Pin input"),
		A000025("The Pin locked"),
		A000040("The Pin is wrong for more than 3 times and cannot be authenticated for one minute"),
		A000046("The Pin is wrong for more than 6 times and cannot be authenticated in an hour"),
		/**
		 * This semicolon ends the list of constants. A new code goes above it, with a comma after
		 * the constant before it. Its name must differ from every existing name, or the enum will
		 * not compile. Adding a constant changes the ordinals of any constants declared after it,
		 * but lookups by name are unaffected.
		 */
		;


		/**
		 * Holds the message text. It is assigned only in the constructor below, and the code shown
		 * reads it only in getDec.
		 */
		private String DEC;

		/**
		 * Enum constructors can only be called by the constant declarations above, so each text is
		 * fixed when the enum class is initialised.
		 */
		private MessageDec(String dec) {
			DEC = dec;
		}

		/**
		 * Resolves a code to its text by name. Enum.valueOf matches case-sensitively and exactly.
		 * For example, getDec("C0100157") returns "Password is empty!", while getDec("c0100157")
		 * or an unknown code throws IllegalArgumentException, and a null key throws
		 * NullPointerException.
		 */
		public static String getDec(String key) {
			return MessageDec.valueOf(key).DEC;
		}

	}
}
