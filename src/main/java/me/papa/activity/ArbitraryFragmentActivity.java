/*
 * Hosts a single fragment whose class name and arguments come from the launching intent, and picks
 * window and transition animations from flags in the same argument bundle. onCreate reads the
 * flags before calling super, and setContentView applies the full-screen flag. createFragment
 * builds the fragment by reflection only when the main container is still empty. finish chooses
 * the closing transition from a fixed order of these flags.
 */
package me.papa.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import me.papa.R;
import me.papa.album.fragment.AlbumDetailFragment;
import me.papa.channel.fragment.ChannelDetailFragment;
import me.papa.channel.fragment.ChannelNewFragment;
import me.papa.fragment.BaseFragment;
import me.papa.fragment.SelfAlbumHolderFragment;
import me.papa.profile.fragment.ProfileFragment;
import me.papa.utils.StringUtils;

public class ArbitraryFragmentActivity extends SidebarFragmentActivity {

	private boolean fullScreen;
	private int enterAnimation;
	/**
	 * Exit animation resource taken from the argument bundle; zero means none.
	 */
	private int exitAnimationRes;
	/**
	 * Set only through setExitAnimation and checked before the bundle's exit options in finish.
	 */
	private int exitAnimation;
	private boolean cameraAnimation;
	private boolean animateUp;
	private boolean fadeAnimation;
	private boolean customAnimation;

	@Override
	public void setContentView(int layoutResId) {

		// Window features must be requested before content is set, so this is done here instead of
		// after the layout is in place.
		if (fullScreen) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		super.setContentView(layoutResId);
	}

	@Override
	protected boolean isStandaloneFragment() {
				return StringUtils.equals(ProfileFragment.class.getName(), fragmentClassName)
                || StringUtils.equals(ChannelDetailFragment.class.getName(), fragmentClassName)
                || StringUtils.equals(ChannelNewFragment.class.getName(), fragmentClassName)
                || StringUtils.equals(SelfAlbumHolderFragment.class.getName(), fragmentClassName)
                || StringUtils.equals(AlbumDetailFragment.class.getName(), fragmentClassName)
				;

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The flags are read before super.onCreate so that fullScreen is already known if
		// setContentView runs during it; with no bundle every flag keeps its default of false or
		// zero.
		Bundle argumentBundle = getIntent().getBundleExtra("me.papa.activity.ARGUMENT_EXTRA_BUNDLE");
		if (argumentBundle != null) {
			fullScreen = argumentBundle.getBoolean("me.papa.activity.ARGUMENTS_FULL_SCREEN");
			enterAnimation = argumentBundle.getInt("me.papa.activity.ARGUMENTS_ENTER_ANIMATION");
			exitAnimationRes = argumentBundle.getInt("me.papa.activity.ARGUMENTS_EXIT_ANIMATION");
			noAnimation = argumentBundle.getBoolean("me.papa.activity.ARGUMENT_EXTRA_NO_ANIMATION");
			cameraAnimation = argumentBundle.getBoolean("me.papa.activity.ARGUMENT_EXTRA_ANIMATION_PA_CAMERA");
			animateUp = argumentBundle.getBoolean("me.papa.activity.ARGUMENT_EXTRA_ANIMATION_UP");
			fadeAnimation = argumentBundle.getBoolean("me.papa.activity.ARGUMENT_EXTRA_ANIMATION_FADE");
			customAnimation = argumentBundle.getBoolean("me.papa.activity.ARGUMENT_EXTRA_ANIMATION_CUSTOM");

		}

		super.onCreate(savedInstanceState);

		// The first true case wins, so noAnimation overrides cameraAnimation, which overrides a
		// custom enter animation paired with R.anim.alpha for the outgoing screen.
		if (noAnimation) {
			overridePendingTransition(R.anim.no_anim, R.anim.no_anim);
		} else if (cameraAnimation) {
			this.overridePendingTransition(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit);
		} else if (enterAnimation != 0) {
			overridePendingTransition(enterAnimation, R.anim.alpha);
		}
	}

	@Override
    public boolean requestContent(ViewGroup layoutContainer) {
		// The container argument is not used; content always comes from createFragment.
		currentFragment = createFragment();
		return true;
	}

	@Override
	protected BaseFragment createFragment() {
		String aName = null;
		Bundle argument = null;
		// After the activity is recreated the manager already holds the restored fragment, so a
		// second one is not created over it.
		if (getSupportFragmentManager().findFragmentById(R.id.layout_container_main) == null) { // DO NOT CREATE NEW
			// ALL THE TIME
			if (getIntent() != null && getIntent().getExtras() != null) {
				aName = getIntent().getExtras().getString("me.papa.activity.ARGUMENT_EXTRA_FRAGMENT_NAME");
				argument = getIntent().getExtras().getBundle("me.papa.activity.ARGUMENT_EXTRA_BUNDLE");
			}
		}
		// With no name, or when creation fails, the existing currentFragment is returned
		// unchanged.
		if (aName != null) {
			try {
                // The class needs a public no-argument constructor; any failure, including a bad
                // name, is printed and ignored.
                Fragment fragment = (Fragment) Class.forName(aName).newInstance();

				attachFragment(fragment, argument);
				// A fragment that is not a BaseFragment is still attached but not tracked as
				// currentFragment.
				if (fragment instanceof BaseFragment) {
					currentFragment = (BaseFragment) fragment;
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		return currentFragment;

	}

	@Override
	public void finish() {
		super.finish();
		// Checked in order: with exitAnimation zero, animateUp true and exitAnimationRes set,
		// exitAnimationRes is used and animateUp is ignored; with no flags set the right slide is
		// used.
		if (noAnimation) {
			overridePendingTransition(R.anim.no_anim, R.anim.no_anim);
		} else if (exitAnimation > 0) {
			overridePendingTransition(0, exitAnimation);
		} else if (cameraAnimation) {
			this.overridePendingTransition(R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
		} else if (exitAnimationRes != 0) {
			overridePendingTransition(R.anim.alpha, exitAnimationRes);
		} else if (animateUp) {
			overridePendingTransition(R.anim.playlist_slide_in, R.anim.down_out);
		} else if (fadeAnimation || customAnimation) {
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		} else {
			overridePendingTransition(R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);

		}
	}

	/**
	 * Only a positive value changes the closing transition.
	 */
	public void setExitAnimation(int exitAnimation) {
		this.exitAnimation = exitAnimation;
		
	}

}
