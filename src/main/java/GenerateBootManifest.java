/**
 * Command-line launcher that runs entry.GenerateBootManifest._main and exits with the status it
 * returns.
 */
public class GenerateBootManifest
{
	public static void main(String[] args) throws Exception {
		int result = entry.GenerateBootManifest._main(args);
		
		System.exit(result);
	}

}
