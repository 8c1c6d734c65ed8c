package pt.brarotor.eos;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pt.brarotor.eos.activities.HomeOnBoardingActivity;
import pt.brarotor.eos.activities.SplashActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The launcher, with no saved credentials, ends on onboarding with its pages and buttons. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherWithoutCredentialsOpensOnboarding() {
        Activity next = TestHost.follow(TestHost.start(SplashActivity.class));

        assertTrue(next instanceof HomeOnBoardingActivity);
        ViewPager pager = (ViewPager) next.findViewById(R.id.home_view_pager_ViewPager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, ((ViewGroup) next.findViewById(R.id.home_view_pager_indicator)).getChildCount());
        assertTrue(next.findViewById(R.id.home_view_pager_login_btn_LinearLayout).isShown());
        assertTrue(next.findViewById(R.id.home_view_pager_register_btn_LinearLayout).isShown());
    }
}
