/**
 * Command-line launcher that runs entry.GenerateEntitlementCertificate._main and exits with the
 * status it returns.
 */
public class GenerateEntitlementCertificate {

	public static void main(String[] args) throws Exception {
		int result = entry.GenerateEntitlementCertificate._main(args);

		System.exit(result);
	}

}
