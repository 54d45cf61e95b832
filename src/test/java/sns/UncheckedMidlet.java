package sns;

/** Test-only: behind the splash, but with the protection's checks left as they are. */
public class UncheckedMidlet extends BehindSplashMidlet {

	protected void passChecks() {
	}
}
