package cn.com.talvevo.mctk.cert.pojo;

/**
 * A certificate status change: what is done (Status) and why (Reason, the CRL reason codes of RFC 5280).
 */
public class CertChange {

	public enum Status {
		REVOKE("revoke"), FREEZE("freeze"), UNFREEZE("unfreeze");

		private final String status;

		Status(String status) {
			this.status = status;
		}

		/** The value sent to the CA. */
		public String getStatus() {
			return status;
		}
	}

	public enum Reason {
		UNSPECIFIED("0"), KEY_COMPROMISE("1"), CA_COMPROMISE("2"), AFFILIATION_CHANGED("3"), SUPERSEDED("4"),
		CESSATION_OF_OPERATION("5"), CERTIFICATE_HOLD("6");

		private final String cause;

		Reason(String cause) {
			this.cause = cause;
		}

		/** The value sent to the CA. */
		public String getCause() {
			return cause;
		}
	}
}
