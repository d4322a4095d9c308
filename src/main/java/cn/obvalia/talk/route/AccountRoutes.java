/*
 * Registers the account screens with the shared Router when run is called; nothing is reachable by
 * these paths before that. Each route pairs a path with an ActivityRoute whose launch reads named
 * values from Params and passes them to the target screen's own start method. Every launch here
 * returns true, so the Router treats each of these paths as handled once the screen's start call
 * returns. Callers must use the exact key names each route reads, which differ between routes for
 * similar values.
 */
package cn.obvalia.talk.route;

import android.app.Activity;

import cn.cydevex.data.Params;
import cn.cydevex.event.Callback2;
import cn.cydevex.route.Router;
import cn.obvalia.talk.ui.my.account.CountryActivity;
import cn.obvalia.talk.ui.my.account.FindPasswordInputPhoneNumberActivity;
import cn.obvalia.talk.ui.my.account.InputPhoneNumberActivity;
import cn.obvalia.talk.ui.my.account.InputRegisterInfoActivity;
import cn.obvalia.talk.ui.my.account.InputVerifyCodeActivity;
import cn.obvalia.talk.ui.my.account.LoginActivity;
import cn.obvalia.talk.ui.my.account.ModifyPasswordActivity;
import cn.obvalia.talk.ui.my.account.ModifyPhoneNumberActivity;
import cn.obvalia.talk.ui.my.account.SetPasswordActivity;

import com.alvevel.reading.app.landing.ui.LandingActivity;

public class AccountRoutes implements Callback2 {

  @Override
  public void run() {
    // The landing screen takes no parameters, so any values in params are ignored.
    Router.getInstance().addRoute("/account/landing", new Router.ActivityRoute(LandingActivity.class) {
      @Override
      public boolean launch(Activity activity, Params params) {
        LandingActivity.start(activity);
        return true;
      }
    });

    Router.getInstance().addRoute("/account/login", new Router.ActivityRoute(LoginActivity.class) {
      @Override
      public boolean launch(Activity activity, Params params) {
        // A request_code of 0, which is also the default when the key is absent, means a plain
        // start with no result expected; any other value starts login for a result with that code.
        // Example: request_code 7 leads to startLoginForResult(activity, 7).
        int request_code = params.getInt("request_code", 0);

        if (request_code == 0) {
          LoginActivity.startLogin(activity);

        } else {
          LoginActivity.startLoginForResult(activity, request_code);
        }

        return true;
      }
    });


    Router.getInstance().addRoute("/account/register/phone/countries", new Router.ActivityRoute(CountryActivity.class) {
      @Override
      public boolean launch(Activity activity, Params params) {
        CountryActivity.launch(activity, params.getInt("request_code"));
        return true;
      }
    });


    Router.getInstance().addRoute("/account/register/phone", new Router.ActivityRoute(InputPhoneNumberActivity.class) {
      @Override
      public boolean launch(Activity activity, Params params) {
        InputPhoneNumberActivity.launch(activity, params.getInt("ext_flags"), params.getInt("request_code"));
        return true;
      }
    });


    Router.getInstance().addRoute("/account/register/phone/verifycode", new Router.ActivityRoute(InputVerifyCodeActivity.class) {
      @Override
      public boolean launch(Activity activity, Params params) {
        // option is handed over as the untyped object from Params, so its type is whatever the
        // caller stored.
        InputVerifyCodeActivity.startVerifyCodeActivity(activity, params.get("option"), params.getInt("request_code"));
        return true;
      }
    });


    Router.getInstance().addRoute("/account/register/info", new Router.ActivityRoute(InputRegisterInfoActivity.class) {
      @Override
      public boolean launch(Activity activity, Params params) {
        // Callers must use these exact keys, including the capital V in VerificationCode.
        InputRegisterInfoActivity.launch(activity,
            params.getString("countryCode"),
            params.getString("phone"),
            params.getString("VerificationCode"),
            params.getInt("request_code"));
        return true;
      }
    });


    Router.getInstance().addRoute("/account/reset/passwd", new Router.ActivityRoute(FindPasswordInputPhoneNumberActivity.class) {
      @Override
      public boolean launch(Activity activity, Params params) {
        FindPasswordInputPhoneNumberActivity.launch(activity, params.getInt("request_code"));
        return true;
      }
    });


    Router.getInstance().addRoute("/account/register/setpasswd", new Router.ActivityRoute(SetPasswordActivity.class) {
      @Override
      public boolean launch(Activity activity, Params params) {
        // This route reads the phone and code under keyPhone and keyVeritifyCode, spelled as
        // shown, not under the phone and VerificationCode keys the register info route uses.
        String phone = params.getString("keyPhone");
        String verifyCode = params.getString("keyVeritifyCode");
        SetPasswordActivity.launchSetPassword(activity,
            params.getString("countryCode"),
            phone,
            verifyCode,
            params.getInt("request_code"));
        return true;
      }
    });


    Router.getInstance().addRoute("/account/modify/phone", new Router.ActivityRoute(ModifyPhoneNumberActivity.class) {
      @Override
      public boolean launch(Activity activity, Params params) {
        // type is forwarded unchanged to ModifyPhoneNumberActivity along with the old number and
        // request code.
        ModifyPhoneNumberActivity.launch(activity,
            params.getString("old_phone"),
            params.getInt("request_code"),
            params.getInt("type"));
        return true;
      }
    });


    Router.getInstance().addRoute("/account/modify/passwd", new Router.ActivityRoute(ModifyPasswordActivity.class) {
      @Override
      public boolean launch(Activity activity, Params params) {
        // Modify password needs no parameters; the screen starts the same way regardless of
        // params.
        ModifyPasswordActivity.startModifyPassword(activity);
        return true;
      }
    });
  }
}
