package com.allevan.android.goevent.goframework.util;

import android.util.SparseArray;

import com.allevan.android.goevent.modules.multiproject.ProjectHelper;

/**
 * Source of preference key strings and of the item type code/name tables. Each returned string is
 * the stored key itself, so changing one makes values saved under the old string unreachable.
 */
public class PreferenceKeys
{
	/**
	 * Something identified by an integer code.
	 */
	public interface IntIdentified
	{
		int getCode();
	}
	
	/**
	 * Associates a (type) integer code with a name.
	 */
	private static SparseArray<String> typeNames = new SparseArray<>();

	/**
	 * Associates a (type) integer code with a plural name.
	 */
	private static SparseArray<String> typePluralNames;

	/**
	 * Codes 4 and 6 share the name "venue" and the plural "venues", and code 5 has no entry. Both
	 * tables are looked up by the same code, so a code added to one should be added to the other.
	 */
	static
	{
		typeNames.put(0, "event");
		typeNames.put(1, "show");
		typeNames.put(2, "artist");
		typeNames.put(3, "performance");
		typeNames.put(4, "venue");
		typeNames.put(6, "venue");
		typeNames.put(7, "html");
		typeNames.put(8, "allevanAd");
		// typeNames is already built by its field initializer, which runs first because it is
		// declared first. typePluralNames has no initializer, so it must be created here before
		// any put.
		typePluralNames = new SparseArray<>();
		typePluralNames.put(0, "events");
		typePluralNames.put(1, "shows");
		typePluralNames.put(2, "artists");
		typePluralNames.put(3, "performances");
		typePluralNames.put(4, "venues");
		typePluralNames.put(6, "venues");
		typePluralNames.put(7, "htmls");
		typePluralNames.put(8, "ads");
	}
	
	/**
	 * Get the type id for a given type name.
	 * 
	 * @param typeName The type name
	 * @return The code, or 0 if the name is unknown
	 */
	public static int getTypeId(String typeName){
		String name;
		int key;
		// SparseArray keeps keys in ascending order, so when a name is mapped to several codes the
		// smallest wins: "venue" gives 4, never 6.
		for(int i=0; i<PreferenceKeys.typeNames.size(); i++){
			key = PreferenceKeys.typeNames.keyAt(i);
			name = PreferenceKeys.typeNames.get(key);
			// Calling equals on the stored name lets a null typeName simply fail to match instead
			// of throwing.
			if(name.equals(typeName)){
				return key;
			}
		}
		// The fallback 0 is also the code of "event", so an unknown or null name cannot be told
		// apart from "event" by the result.
		return 0;
	}
	
	/**
	 * Get the singular name for a given type id.
	 * 
	 * @param typeId The type ID
	 * @return The type name, or null
	 */
	public static String getTypeName(int typeId){
		// SparseArray.get returns null for any code never put, such as 5 or a negative value.
		return PreferenceKeys.typeNames.get(typeId);
	}
	
	/**
	 * Get the plural name for a given type id.
	 * 
	 * @param typeId The type ID
	 * @return The type name, or null
	 */
	public static String getTypePluralName(int typeId){
		return PreferenceKeys.typePluralNames.get(typeId);
	}
	
	/**
	 * @return The key for the notification preference
	 */
	public static String getNotificationKey(){
		// Fixed project suffix: this key stays the same even if ProjectHelper.getProjectSlug()
		// changes, unlike the slug-built keys.
		return "notification_kadetten-2022";
	}
	
	/**
	 * @return The key for GC last user's id
	 */
	public static String getGcUserIdKey(){
		// No project suffix: the same key is used whatever project is active.
		return "gc_user_id";
	}

	/**
	 * @return The key for GC last user
	 */
	public static String getGcUserKey(){
		return "gc_user_kadetten-2022";
	}
	
	/**
	 * @return The key for sound preference
	 */
	public static String getSoundKey(){
		return "sound_kadetten-2022";
	}
	
	/** 
	 * @return The key for vibration preference
	 */
	public static String getNotificationVibrationKey(){
		return "notification_vibration_kadetten-2022";
	}
	
	/**
	 * @return The key for facebook preference
	 */
	public static String getFacebookKey(){
		return "facebook_kadetten-2022";
	}
	
	/**
	 * @return The key for the multi project editorial preference
	 */
	public static String getMultiProjectEditorialKey(){
		// Also unsuffixed, so it is shared across projects, unlike getMultiProjectKey().
		return "multiProject_editorial";
	}
	
	/**
	 * @return The key for multi projects preference
	 */
	public static String getMultiProjectKey(){
		return "multiProject_kadetten-2022";
	}
	
	public static String getNotificationIsSetKey(){
		return "notification_is_set_kadetten-2022";
	}
	
	/**
	 * @return The key to allow notification sound in application
	 */
	public static String getNotificationSoundKey(){
		return "notification_sound_kadetten-2022";
	}
	
	/**
	 * @return The preference key for the alert time before
	 */
	public static String getAlertTimeBeforeKey(){
		// Built at each call from the current slug. A different slug gives a different key, so
		// values stored under an earlier slug are not found.
		return "alert_time_before_" + ProjectHelper.getProjectSlug();
	}
	
	/**
	 * @return The key for the push target
	 */
	public static String getPushTargetKey(){
		return "push_target_" + ProjectHelper.getProjectSlug();
	}
	
	/**
	 * @return The user's spotify Client token
	 */
	public static String getSpotifyClientAccessTokenKey(){
		return "spotifyClientAccessToken_kadetten-2022";
	}
	
	/**
	 * @return The user's spotify token
	 */
	public static String getSpotifyAccessTokenKey(){
		return "spotifyAccessToken_kadetten-2022";
	}
	
	/**
	 * @return The user's spotify refresh token
	 */
	public static String getSpotifyRefreshTokenKey(){
		return "spotifyRefreshToken_kadetten-2022";
	}
	
	/**
	 * @return The user's spotify client token expiration date
	 */
	public static String getSpotifyClientTokenExpirationKey(){
		return "spotifyClientTokenExpiration_kadetten-2022";
	}
	
	/**
	 * @return The user's spotify token expiration date
	 */
	public static String getSpotifyTokenExpirationKey(){
		return "spotifyTokenExpiration_kadetten-2022";
	}

	/**
	 * @return The key for whether the user's spotify account is premium
	 */
	public static String getSpotifyIsPremiumKey(){
		return "spotifyIsPremium_kadetten-2022";
	}
	
	/**
	 * @return The preference key for Showclix.
	 */
	public static String getShowclixKey(){
		return "showclix_kadetten-2022";
	}
	
	/**
	 * @return The preference key for whether the teaser was displayed.
	 */
	public static String getTeaserDisplayedKey(){
		return "teaser_displayed_kadetten-2022";
	}
	
	/**
	 * @return The preference key for the showclix account info.
	 */
	public static String getShowclixAccountInfoKey(){
		// Unsuffixed, unlike getShowclixKey(); the two keys never refer to the same stored value.
		return "showclix_account_info";
	}
	
	/**
	 * @return The preference key for the root entity state.
	 */
	public static String getRootStateKey(){
		return "root_state_" + ProjectHelper.getProjectSlug();
	}
	
	/**
	 * @return The key for the terms of use
	 */
	public static String getTermsOfUseKey(){
		return "termsofuse_kadetten-2022";
	}
	
	/**
	 * @return The key for the Deezer preference
	 */
	public static String getDeezerKey(){
		return "deezer_kadetten-2022";
	}

	/**
	 * @return The key for the share favorites preference
	 */
	public static String getShareFavoritesKey(){
		return "share_favorites_kadetten-2022";
	}

	/**
	 * @return The key for the consent preference
	 */
	public static String getConsentKey(){
		return "consent_kadetten-2022";
	}

	/**
	 * @return The key for the colocator disable preference
	 */
	public static String getColocatorDisableKey(){
		return "colocatorDisable_kadetten-2022";
	}
	
	/**
	 * @return The key for whether the user photo permission preference is set
	 */
	public static String getPhotoPermissionIsSetKey(){
		return "photo_permission_is_set_kadetten-2022";
	}
	
	/**
	 * @return The key to allow Photo Permission
	 */
	public static String getPhotoPermissionKey(){
		return "photo_permission_kadetten-2022";
	}

	/**
	 * @return The key for whether the privacy consent was accepted
	 */
	public static String getPrivacyAcceptedKey(){
		return "privacy_accepted_kadetten-2022";
	}
	
	/**
	 * @return The key for whether the user bluetooth preference is set
	 */
	public static String getBluetoothIsSetKey(){
		return "bluetooth_is_set_kadetten-2022";
	}
	
	/**
	 * @return The key to store whether Bluetooth is activated
	 */
	public static String getBluetoothActivatedKey(){
		return "bluetooth_activated_kadetten-2022";
	}
	
	/**
	 * @return The key to store whether enabling Bluetooth is required
	 */
	public static String getBluetoothEnableRequiredKey(){
		return "bluetoth_enable_required_kadetten-2022";
	}

	/**
	 * @return The key for whether the background location request was performed
	 */
	public static String getBgLocationPerformedKey(){
		return "bg_location_performed_kadetten-2022";
	}

	/**
	 * @return The key for whether the ordering landing screen was shown
	 */
	public static String getOrderingLandingShownKey(){
		return "ordering_landing_shown_kadetten-2022";
	}

	/**
	 * @return The key for the last alert date
	 */
	public static String getLastAlertDateKey(){
		return "last_alert_date_kadetten-2022";
	}

	/**
	 * @return The key for the advertising Id
	 */
	public static String getAdvertisingIdKey(){
		return "advertising_id_kadetten-2022";
	}

	/**
	 * @return The key for whether the user has already seen the reminder favorite animation
	 */
	public static String getFavoriteReminderAnimationPerformedKey(){
		return "favorite_reminder_animation_performed_kadetten-2022";
	}

	/**
	 * @return The key for whether the Deezer popup was shown
	 */
	public static String getDeezerPopupShownKey(){
		return "deezer_popup_shown_kadetten-2022";
	}

	/**
	 * @return The key for whether the verify link dialog shall be shown
	 */
	public static String getShowVerifyLinkDialogKey(){
		return "show_verify_link_dialog_kadetten-2022";
	}

	public static String getLegacyStateKey(){
		// Different from getStateKey(), which returns plain "state"; the suffix keeps the two
		// stored values apart.
		return "state_kadetten-2022";
	}

	/**
	 * @return The key for whether the location preference is set
	 */
	public static String getLocationPermissionIsSetKey(){
		return "location_permission_is_set_kadetten-2022";
	}
	
	/**
	 * @return The key to allow location in application
	 */
	public static String getLocationPermissionKey(){
		return "location_permission_kadetten-2022";
	}
	
	/**
	 * @return The key for whether location should never be asked again
	 */
	public static String getLocationNeverAskAgainKey(){
		// Unsuffixed, unlike the other location keys, so it is the same for every project.
		return "location_never_ask_again";
	}
	
	/**
	 * 
	 * @return The key for the language
	 */
	public static String getLanguageKey(){
		return "language_" + ProjectHelper.getProjectSlug();
	}
	
	/**
	 * 
	 * @return The key for the rating
	 */
	public static String getRatingKey(){
		return "rating_" + ProjectHelper.getProjectSlug();
	}
	
	/**
	 * 
	 * @return The key for the notification permission preference
	 */
	public static String getNotificationPermissionKey(){
		return "notification_permission_kadetten-2022";
	}
	
	/**
	 * 
	 * @return The key for the metrics preference
	 */
	public static String getMetricsKey(){
		return "metrics_kadetten-2022";
	}
	
	/**
	 * @return The key for the GCM preferences.
	 */
	public static String getGcmKey(){
		return "gcm_kadetten-2022";
	}

	/**
	 * This key and the next three carry no project suffix, so they are identical for every
	 * project.
	 */
	public static String getRegistrationIdKey(){
		return "registration_id";
	}

	public static String getRegisteringBackoffKey(){
		return "registering_backoff";
	}

	public static String getUnregisteringBackoffKey(){
		return "unregistering_backoff";
	}

	public static String getStateKey(){
		return "state";
	}

	/**
	 * 
	 * @return The key for the multiproject left menu
	 */
	public static String getMultiProjectLeftMenuKey(){
		return "multiProject_multiproject_left_menu";
	}
	
	/**
	 * 
	 * @return The preference key for the favorites
	 */
	public static String getFavoritesKey(){
		return "favorites_" + ProjectHelper.getProjectSlug();
	}
	
	/**
	 * 
	 * @return The multiproject key with the project path
	 */
	public static String getMultiProjectSlashKey(){
		// Uses a slash where getMultiProjectKey() uses a hyphen, so the two are separate keys with
		// separate values.
		return "multiProject_kadetten/2022";
	}
	
	/**
	 * 
	 * @return the key to check if the Journey is enabled
	 */
	public static String getJourneyIsEnabledKey(){
		return "journey_is_enabled_" + ProjectHelper.getProjectSlug();
	}
	
	/**
	 * 
	 * @return the key to check if the Journey is running
	 */
	public static String getJourneyIsRunningKey(){
		return "journey_is_running_" + ProjectHelper.getProjectSlug();
	}
	
	/**
	 * 
	 * @return the key to store the Journey events
	 */
	public static String getJourneyEventsKey(){
		return "journey_events_" + ProjectHelper.getProjectSlug();
	}
	
	/**
	 * 
	 * @return the key to store the Journey shows
	 */
	public static String getJourneyShowsKey(){
		return "journey_shows_" + ProjectHelper.getProjectSlug();
	}
	
	/**
	 * 
	 * @return the key to store the Journey shows removed
	 */
	public static String getJourneyShowsRemovedKey(){
		return "journey_shows_removed_" + ProjectHelper.getProjectSlug();
	}
	
	/**
	 * 
	 * @return the key for the new basic metrics
	 */
	public static String getNewBasicMetricsKey(){
		return "new_basic_metrics_" + ProjectHelper.getProjectSlug();
	}

	/**
	 * 
	 * @return the key for the new push metrics
	 */
	public static String getNewPushMetricsKey(){
		return "new_push_metrics_" + ProjectHelper.getProjectSlug();
	}
	
	/**
	 * 
	 * @return the preference key for the ordering basket
	 */
	public static String getOrderingCurrentBasketKey(){
		return "ordering_current_basket_" + ProjectHelper.getProjectSlug();
	}
	
	/**
	 * 
	 * @return the preference key for the ordering history
	 */
	public static String getOrderingHistoryKey(){
		return "ordering_history_" + ProjectHelper.getProjectSlug();
	}
	
	/**
	 * 
	 * @return the key to decide that the VIP Lounge form has been completed
	 */
	public static String getDeezerVipLoungeFormCompletedKey(){
		return "deezerVipLoungeFormCompleted_"+ProjectHelper.getProjectSlug();
	}
	
	/**
	 *
	 * @return the key for Weezevent access token
	 */
	public static String getWeezeventAccessTokenKey(){
		return "weezeventAccessToken_kadetten-2022";
	}

	/**
	 *
	 * @return the key for Weezevent session ID
	 */
	public static String getWeezeventSessionIdKey(){
		return "weezeventSessionId_kadetten-2022";
	}

	/**
	 *
	 * @return the key for QR code generic
	 */
	public static String getQrCodeGenericKey(){
		return "qr_code_generic_" + ProjectHelper.getProjectSlug();
	}

	/**
	 *
	 * @return preference key for best score of the audio quiz
	 */
	public static String getAudioQuizBestScoreKey(){
		return "audio_quiz_best_score_" + ProjectHelper.getProjectSlug();
	}

	/**
	 *
	 * @return preference key to check if the music recommender has been used
	 */
	public static String getMusicRecommenderUsedKey(){
		return "music_recommender_has_been_used_" + ProjectHelper.getProjectSlug();
	}

	/**
	 * 
	 * @return The preference key for the map search result id
	 */
	public static String getMapSearchResultIdKey(){
		return "map_search_result_id_kadetten-2022";
	}
	
	/**
	 * 
	 * @return The preference key for the map search result type
	 */
	public static String getMapSearchResultTypeKey(){
		return "map_search_result_type_kadetten-2022";
	}
	
	/**
	 * 
	 * @return The preference key for the app version
	 */
	public static String getApplicationVersionKey(){
		return "application_version_kadetten-2022";
	}

	/**
	 * 
	 * @return The preference key for the notification opt-ins
	 */
	public static String getNewNotificationKey(){
		// Separate from getNotificationKey(); a value written under one is never read through the
		// other.
		return "opt_ins_notifications";
	}
	
	/**
	 * 
	 * @return The preference key for the onboarding state
	 */
	public static String getOnboardingIsFinishedKey(){
		return "onboarding_is_finished_kadetten-2022";
	}

	/**
	 * 
	 * @return The key for the map's personal markers
	 */
	public static String getMapPersonalMarkersKey(){
		return "map_personal_markers_" + ProjectHelper.getProjectSlug();
	}

	/**
	 *
	 * @return The key for the token bag
	 */
	public static String getTokenBagKey(){
		return "token_bag_kadetten-2022";
	}

	/**
	 *
	 * @return The key for the friends' favorites
	 */
	public static String getFriendsFavoritesPrefsKey(){
		return "friends_favorites_prefs_key_" + ProjectHelper.getProjectSlug();
	}
}
