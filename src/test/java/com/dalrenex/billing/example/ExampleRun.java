/*
 * Walks one shop through a whole run with nothing asserted. It registers StandInBillingService as
 * Play's billing service, opens the shop, buys coins_100 with the payload player-42, feeds the
 * answer back under request code 99999 and closes the shop. The calls that ExampleShop prints to
 * standard output are what the run shows.
 */
package com.dalrenex.billing.example;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import com.android.vending.billing.StandInBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * runs the example shop under Robolectric, which plays the device: Play's billing service is the stand-in
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    @Test
    public void run() {
        Application application = RuntimeEnvironment.getApplication();
        StandInBillingService play = new StandInBillingService(application);
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "StandInBillingService"), play);

        ActivityController<ExampleShop> controller = Robolectric.buildActivity(ExampleShop.class).setup();
        // Idling lets the setup connection and the inventory query finish before the buy.
        shadowOf(getMainLooper()).idle();
        ExampleShop shop = controller.get();

        shop.purchase("coins_100", false, "player-42");
        shadowOf(shop).callOnActivityResult(99999, play.buyResultCode(), play.buyAnswer());
        shadowOf(getMainLooper()).idle();

        controller.pause().stop().destroy();
    }
}
