/*
 * Keeps the signed-in user's profile in one lazily created instance and notifies registered
 * listeners when it changes. The constructor subscribes to login changes: a non-guest state
 * fetches the profile through ProfileApi, a guest state clears it and notifies at once. A
 * successful fetch stores the profile, pushes its exp info to AchievementManager, then notifies; a
 * failed fetch changes nothing. Query methods answer false and start a fetch while no profile is
 * loaded.
 */
package com.alvevel.reading.user.profile;

import cn.cydevex.module.account.AccountManager;
import cn.obvalia.talk.app.AppComponents;

import com.alvevel.reading.achievement.data.AchievementManager;

import java.util.ArrayList;

/**
 * 负责维持self-profile单例模型及其订阅通知
 */
public class SelfProfileManager implements AccountManager.LoginStateListener {

  /**
   * Created on the first getInstance call; it registers itself with the account manager and is
   * never unregistered.
   */
  private static SelfProfileManager instance;

  private final AccountManager accountService;
  private UserProfileDetail profile;
  /**
   * Listeners run in registration order, and one added twice fires twice.
   */
  private final ArrayList<ProfileChangeListener> listeners = new ArrayList<>();

  private SelfProfileManager() {
    this.accountService = AppComponents.getAccountManager();
    this.accountService.addLoginStateListener(this);
  }

  public static SelfProfileManager getInstance() {
    if (instance == null) {
      instance = new SelfProfileManager();
    }
    return instance;
  }

  public void addListener(ProfileChangeListener listener) {
    listeners.add(listener);
  }

  public void removeListener(ProfileChangeListener listener) {
    listeners.remove(listener);
  }

  public UserProfileDetail getProfile() {
    // Null before the first successful fetch and after a switch to guest.
    return this.profile;
  }

  public void refreshProfile() {
    // Each call sends a new request for the current uid; whichever response arrives last sets
    // profile.
    ProfileApi.fetchPictureBookProfile(accountService.getUid(), new ProfileApi.ProfileCallback() {
      @Override
      public void onLoaded(UserProfileDetail profile) {
        SelfProfileManager.this.profile = profile;
        // Exp info is pushed before listeners run, so they see achievement data for the new
        // profile.
        AchievementManager.getInstance().setExpInfo(SelfProfileManager.this.profile.getAchievements());
        notifyListeners();
      }

      @Override
      public void onFailed(String msg) {

      }
    });
  }

  public void refresh() {
    refreshProfile();
  }

  public boolean isVip() {
    if (this.profile == null) {
      // Every call made while profile is null starts another fetch.
      refreshProfile();
      return false;
    }
    return this.profile.getVipInfo().isVip();
  }

  public boolean isSchoolTeacher() {
    if (this.profile == null) {
      refreshProfile();
      return false;
    }
    return this.profile.isSchoolTeacher();
  }

  /**
   * A school teacher's invite recommends the app to other teachers. False (and a fetch) until the
   * profile is loaded.
   */
  public boolean canRecommendTeacher() {
    return isSchoolTeacher();
  }

  private void notifyListeners() {
    // The loop walks the live list, so a listener must not add or remove listeners from inside
    // onProfileChanged.
    for (ProfileChangeListener listener : listeners) {
      listener.onProfileChanged();
    }
  }

  @Override
  public void onLoginStateChanged() {
    // Any non-guest state fetches afresh; the old profile stays readable until the response
    // arrives.
    if (!this.accountService.isGuest()) {
      refreshProfile();
    } else {
      this.profile = null;
      notifyListeners();
    }
  }

  public interface ProfileChangeListener {
    void onProfileChanged();
  }

}
