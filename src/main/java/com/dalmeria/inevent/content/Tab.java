/*
 * Models one navigation tab of an event, either built from server-style fields (a type reference,
 * titles in Portuguese, English and Spanish, a link and an icon key) or built straight from a
 * Type. The nested Type enum ties each kind of tab to four Android resource ids, and its static
 * lookups turn a lowercase type name or a view id back into those resources. Icon keys are
 * resolved through a shared static map that falls back to the type's default drawable, and titles
 * are chosen by device language with a fixed fallback order. Tool supplies the actual Tab for a
 * resolved type name.
 */
package com.dalmeria.inevent.content;

import com.dalmeria.inevent.R;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;

/**
 * Serializable so a Tab can travel in a Bundle or Intent extra.
 */
public class Tab implements Serializable {
	public Long eventTabID;
        /**
         * Default to empty strings so a Tab built from a Type alone still passes the isEmpty and
         * equals("") checks below without a null check.
         */
        public String ref = "", pt = "", en = "", es = "", link = "", icon = "";
        /**
         * Stays -1 for Tabs built from server fields; only the Type constructor sets a string
         * resource here.
         */
        public int titleResId = -1;
	public Type type;
        
	/**
	 * Static and shared by every Tab, keyed by icon name with drawable ids as values. Two keys,
	 * "share" and "share-alt", map to the same drawable.
	 */
	private static final HashMap<String, Integer> ICON_MAP = new HashMap<>();

	// Icon map is (re)filled every time a Tab is constructed
	{
		ICON_MAP.put("star", R.drawable.ic_star_black_48dp);
		ICON_MAP.put("user", R.drawable.m_ic_action_person);
		ICON_MAP.put("picture", R.drawable.ic_perm_media_black_24dp);
		ICON_MAP.put("plane", R.drawable.ic_flight_black_24dp);
		ICON_MAP.put("calendar", R.drawable.ic_action_action_event);
		ICON_MAP.put("comment", R.drawable.ic_action_speaker_notes);
		ICON_MAP.put("folder-open", R.drawable.ic_folder_open_black_24dp);
		ICON_MAP.put("globe", R.drawable.ic_social_public);
		ICON_MAP.put("pencil", R.drawable.m_ic_action_edit);
		ICON_MAP.put("search", R.drawable.m_ic_search);
		ICON_MAP.put("ok", R.drawable.m_ic_action_accept);
		ICON_MAP.put("remove", R.drawable.m_ic_action_cancel);
		ICON_MAP.put("refresh", R.drawable.m_ic_action_refresh);
		ICON_MAP.put("camera", R.drawable.m_ic_action_camera);
		ICON_MAP.put("share", R.drawable.m_ic_action_share);
		ICON_MAP.put("share-alt", R.drawable.m_ic_action_share);
		ICON_MAP.put("filter", R.drawable.m_ic_action_filter_filled);
		ICON_MAP.put("link", R.drawable.ic_link_black_24dp);
		ICON_MAP.put("asterisk", R.drawable.ic_asterisk);
		ICON_MAP.put("plus", R.drawable.ic_plus);
		ICON_MAP.put("euro", R.drawable.ic_euro);
		ICON_MAP.put("minus", R.drawable.ic_minus);
		ICON_MAP.put("cloud", R.drawable.ic_cloud);
		ICON_MAP.put("envelope", R.drawable.ic_envelope);
		ICON_MAP.put("music", R.drawable.ic_music);
		ICON_MAP.put("heart", R.drawable.ic_heart);
		ICON_MAP.put("th-large", R.drawable.ic_th_large);
		ICON_MAP.put("cog", R.drawable.ic_cog);
		ICON_MAP.put("trash", R.drawable.ic_trash);
		ICON_MAP.put("home", R.drawable.ic_home);
		ICON_MAP.put("file", R.drawable.ic_file);
		ICON_MAP.put("inbox", R.drawable.ic_inbox);
		ICON_MAP.put("lock", R.drawable.ic_lock);
		ICON_MAP.put("flag", R.drawable.ic_flag);
		ICON_MAP.put("headphones", R.drawable.ic_headphones);
		ICON_MAP.put("qrcode", R.drawable.ic_qr_code);
		ICON_MAP.put("tags", R.drawable.ic_tags);
		ICON_MAP.put("book", R.drawable.ic_book);
		ICON_MAP.put("list", R.drawable.ic_list);
		ICON_MAP.put("adjust", R.drawable.ic_adjust);
		ICON_MAP.put("tint", R.drawable.ic_tint);
		ICON_MAP.put("edit", R.drawable.ic_edit);
		ICON_MAP.put("play", R.drawable.ic_play);
		ICON_MAP.put("pause", R.drawable.ic_pause);
		ICON_MAP.put("stop", R.drawable.ic_stop);
		ICON_MAP.put("question-sign", R.drawable.ic_question_sign);
		ICON_MAP.put("info-sign", R.drawable.ic_info_sign);
		ICON_MAP.put("arrow-left", R.drawable.ic_arrow_left_white);
		ICON_MAP.put("arrow-right", R.drawable.ic_arrow_right);
		ICON_MAP.put("arrow-up", R.drawable.ic_arrow_top);
		ICON_MAP.put("arrow-down", R.drawable.ic_arrow_down);
		ICON_MAP.put("exclamation-sign", R.drawable.ic_exclamation_sign);
		ICON_MAP.put("gift", R.drawable.ic_gift);
		ICON_MAP.put("fire", R.drawable.ic_fire);
		ICON_MAP.put("random", R.drawable.ic_random);
		ICON_MAP.put("shopping-cart", R.drawable.ic_shopping_cart);
		ICON_MAP.put("bullhorn", R.drawable.ic_bullhorn);
		ICON_MAP.put("bell", R.drawable.ic_bell);
		ICON_MAP.put("thumbs-up", R.drawable.ic_thumbs_up);
		ICON_MAP.put("thumbs-down", R.drawable.ic_thumbs_down);
		ICON_MAP.put("wrench", R.drawable.ic_wrench);
		ICON_MAP.put("fullscreen", R.drawable.ic_fullscreen);
		ICON_MAP.put("phone", R.drawable.ic_phone);
		ICON_MAP.put("usd", R.drawable.ic_usd);
	}

	public static final int BEGIN = 0;
	public static final int END = -1;

	/**
	 * ref must be a Type constant's name in any letter case, such as "schedule" or "Schedule".
	 * Otherwise valueOf throws IllegalArgumentException, and a null ref throws
	 * NullPointerException.
	 */
	public Tab(Long eventTabID, String ref, String pt, String en, String es, String link, String icon) {
		this.eventTabID = eventTabID;
		this.ref = ref;
		this.pt = pt;
		this.en = en;
		this.es = es;
		this.link = link;
		this.icon = icon;
		// Locale.ROOT keeps the upper-casing the same on every device locale, so "link_2" becomes
		// "LINK_2" even where the default locale would change the letter i.
		type = Type.valueOf(ref.toUpperCase(Locale.ROOT));
	}
        
        /**
         * Builds a Tab with no server data: titles, link and icon stay empty and eventTabID stays
         * null. getTitleLocalized therefore returns "", and a caller shows the title through
         * titleResId instead.
         */
        public Tab (Type type) {
            this.type = type;
            // Lowercase name, such as "myschedule", so ref matches the form the static lookups and
            // Tool.getTabForRef use.
            this.ref = type.name().toLowerCase();
            this.titleResId = type.tabId[3];
        }

        /**
         * Each constant holds a four-entry array: [0] the view id, [1] the default drawable, [2]
         * the resource that findIconFontByTypeTab returns, and [3] the title string. Several
         * constants share drawables or titles, for example FLIGHT and ITINERARY, and LINK through
         * LINK_4.
         */
        public enum Type {
            
		FEED(new int[]{R.id.tab_feed, R.drawable.ic_action_speaker_notes, R.string.md_speaker_notes,
                    R.string.feedTitle}),
                
		EVENT(new int[]{R.id.tab_event, R.drawable.ic_action_action_event, R.string.md_event,
                    R.string.eventInformation}),
                
		SCHEDULE(new int[]{R.id.tab_schedule, R.drawable.ic_notification_event_note,
                    R.string.md_event_note, R.string.scheduleTitle}),
                
                MYSCHEDULE(new int[]{R.id.tab_my_schedule, R.drawable.ic_notification_event_note,
                    R.string.md_event_note, R.string.myScheduleTitle}),
                
                GENERALSCHEDULE(new int[]{R.id.tab_general_schedule, R.drawable.ic_notification_event_note,
                    R.string.md_event_note, R.string.generalScheduleTitle}),
                
		NETWORKING(new int[]{R.id.tab_networking, R.drawable.ic_social_people, R.string.md_people,
                    R.string.peopleTitle}),
                
		NOTIFICATION(new int[]{R.id.tab_notifications, R.drawable.ic_social_public,
                    R.string.md_public, R.string.newsTitle}),
                
		MORE(new int[]{R.id.tab_menu, R.drawable.ic_navigation_menu, R.string.md_menu,
                    R.string.menuTitle}),
                
            	SPEAKER(new int[]{R.id.tab_speaker, R.drawable.ic_assignment_ind_black_24dp,
                    R.string.md_assignment_ind, R.string.Speaker}),
                
            	SPONSOR(new int[]{R.id.tab_sponsor, R.drawable.ic_class_black_24dp,
                    R.string.md_class, R.string.Sponsors}),
                
            	PHOTO(new int[]{R.id.tab_photo, R.drawable.ic_perm_media_black_24dp,
                    R.string.md_perm_media, R.string.Gallery}),
                
            	MATERIAL(new int[]{R.id.tab_material, R.drawable.ic_folder_open_black_24dp,
                    R.string.md_folder_open, R.string.Materials}),
                
            	RANKING(new int[]{R.id.tab_ranking, R.drawable.ic_stars_black_24dp,
                    R.string.md_stars, R.string.Ranking}),
                
            	LODGING(new int[]{R.id.tab_lodging, R.drawable.ic_local_hotel_black_24dp,
                    R.string.md_local_hotel, R.string.lodgingTitle}),
                
            	ITINERARY(new int[]{R.id.tab_itinerary, R.drawable.ic_flight_black_24dp,
                    R.string.md_flight, R.string.itineraryTitle}),
                
                FLIGHT(new int[]{R.id.tab_flight, R.drawable.ic_flight_black_24dp,
                    R.string.md_flight, R.string.itineraryTitle}),
                
            	DATACOLLECTOR(new int[]{R.id.tab_data_collector, R.drawable.ic_image_aspect_ratio_black_24dp,
                    R.string.md_image_aspect_ratio, R.string.scanner}),
                
            	CHECKIN(new int[]{R.id.tab_check_in, R.drawable.ic_swap_vertical_circle_black_24dp,
                    R.string.md_print, R.string.accreditation}),
                
            	LINK(new int[]{R.id.tab_link, R.drawable.ic_link_black_24dp,
                    R.string.md_link, R.string.linkAccount}),
                
            	LINK_2(new int[]{R.id.tab_link_2, R.drawable.ic_link_black_24dp,
                    R.string.md_link, R.string.linkAccount}),
                
            	LINK_3(new int[]{R.id.tab_link_3, R.drawable.ic_link_black_24dp,
                    R.string.md_link, R.string.linkAccount}),
                
            	LINK_4(new int[]{R.id.tab_link_4, R.drawable.ic_link_black_24dp,
                    R.string.md_link, R.string.linkAccount}),
                
            	FORM(new int[]{R.id.tab_form, R.drawable.ic_card_membership_black_24dp,
                    R.string.md_wallet_membership, R.string.prequalify}),
                
            	ACCESSCONTROL(new int[]{R.id.tab_access_control, R.drawable.ic_swap_vertical_circle_black_24dp,
                    R.string.md_swap_vert_circle, R.string.accessControl}),
                
            	GAMIFICATION(new int[]{R.id.tab_gamification, R.drawable.ic_stars_black_24dp,
                    R.string.md_assistant_photo, R.string.Missions}),
                
            	SHUTTLE(new int[]{R.id.tab_shuttle, R.drawable.ic_directions_bus_black_24dp,
                    R.string.md_directions_bus, R.string.Shuttle}),
                
            	OFFLINE_MANAGER(new int[]{R.id.offline_manager, R.drawable.ic_folder_open_black_24dp,
                    R.string.md_folder_open, R.string.offline_manager}),
                
            	VOUCHER(new int[]{R.id.voucher, R.drawable.ic_local_play_black_24dp,
                    R.string.md_local_play, R.string.voucher}),

            	EVENTLIST(new int[]{R.id.tab_event_list, R.drawable.ic_action_action_event,
                    R.string.md_event, R.string.tabEventList}),
                
                KIOSK(new int[]{R.id.tab_kiosk, R.drawable.ic_swap_vertical_circle_black_24dp,
                    R.string.md_print, R.string.accreditation}),
                
                PROFILE(new int[]{R.id.tab_profile, R.drawable.ic_assignment_ind_black_24dp,
                    R.string.md_assignment_ind, R.string.Profile});

                /**
                 * Index order matters: every accessor below reads a fixed position, so adding or
                 * reordering entries changes what each one returns.
                 */
                private int[] tabId;

                Type(int[] tabId) {
                    this.tabId = tabId;
                }

                /**
                 * Uses the Tab's own icon key if it is non-empty and in ICON_MAP, and otherwise
                 * the type's default drawable. For example, icon "share-alt" gives
                 * m_ic_action_share, while icon "" on a "photo" tab gives
                 * ic_perm_media_black_24dp. A null icon throws.
                 */
                public static int findIconForTab(Tab tab) {
                    return !tab.icon.isEmpty() && ICON_MAP.containsKey(tab.icon) ? ICON_MAP.get(tab.icon) : findIconByTypeTab(tab.ref);
                }

                /**
                 * Scans the constants in declaration order and, for each one, every value in its
                 * array. It returns the first constant whose array contains tabId.
                 */
                public static Type findTypeByTabId(int tabId) {
                    for (Type tabType : values()) {
                        for (int id : tabType.tabId)
                            if (id == tabId)
                                return tabType;
                    }
                    // An id that matches no constant resolves to MORE rather than null, so callers
                    // always get a usable Type.
                    return MORE;
                }

                /**
                 * Same case-insensitive valueOf as the constructor; an unknown name throws instead
                 * of returning a default.
                 */
                public static int findIdByTypeTab(String tabType) {
                    return valueOf(tabType.toUpperCase(Locale.ROOT)).tabId[0];
                }

                /**
                 * Instance form of findIdByTypeTab for when the Type is already known.
                 */
                public int getTabId() {
                    return tabId[0];
                }

                /**
                 * Fallback used by findIconForTab when the Tab has no usable icon key.
                 */
                public static int findIconByTypeTab(String tabType) {
                    return valueOf(tabType.toUpperCase(Locale.ROOT)).tabId[1];
                }

                /**
                 * Returns the third array entry; the same name rules as findIdByTypeTab apply.
                 */
                public static int findIconFontByTypeTab(String tabType) {
                    return valueOf(tabType.toUpperCase(Locale.ROOT)).tabId[2];
                }

                /**
                 * Returns the same resource the Type constructor stores in titleResId.
                 */
                public static int findTitleByTypeTab(String tabType) {
                    return valueOf(tabType.toUpperCase(Locale.ROOT)).tabId[3];
                }
            }

	/**
	 * Picks the title for the device language: "pt" gives pt, "es" gives es, and any other
	 * language gives en.
	 */
	public String getTitleLocalized() {
		String local = Locale.getDefault().getLanguage();
		String title;
		if (local.equals("pt")) title = pt;
		else if (local.equals("es")) title = es;
		else
			title = en;
		// Empty-title fallback runs en, then es, then pt. For example, on a French device with en
		// "" and es "Agenda", en is picked first and then replaced by "Agenda". If all three are
		// empty the result is "", and a null title would throw here.
		if (title.equals("")) title = en;
		if (title.equals("")) title = es;
		if (title.equals("")) title = pt;
		return title;
	}

	/**
	 * Maps a view id to a Type, with unknown ids becoming MORE, then asks Tool for the Tab whose
	 * ref is that Type's lowercase name. What comes back for a missing ref is up to Tool.
	 */
	public static Tab getTabForTabId(Tool tool, int tabId) {
		Type typeTab = Type.findTypeByTabId(tabId);
		return tool.getTabForRef(typeTab.name().toLowerCase());
	}

	/**
	 * Same lookup as getTabForTabId when the Type is already known, with no id scan.
	 */
	public static Tab getTabForType(Tool tool, Type type) {
		return tool.getTabForRef(type.name().toLowerCase());
	}

}
