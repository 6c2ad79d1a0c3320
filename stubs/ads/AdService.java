package ads;

/**
 * Stand-in for the ad service (banner and full-screen ads), which is outside code and is not
 * rebuilt here. It shows nothing: no banner takes room (banner_height 0) and no ad appears.
 */
public class AdService {
	public int banner_height=0;

	public void loadFullScreen() {}
	public void showBanner() {}
	public void hideBanner() {}
	public void showFullScreen() {}
}
