package com.example.simplemessenger;

public final class R {

    private R() {
    }

    public static final class color {
        public static int black = 0x7f060022;
        public static int nav_bar_bg = 0x7f0603c4;
        public static int text_primary = 0x7f0603db;

        public static int hacker_bg = 0x7f060078;
        public static int hacker_bg_deep = 0x7f060079;
        public static int hacker_card = 0x7f06007e;
        public static int hacker_card_elevated = 0x7f06007f;
        public static int hacker_surface = 0x7f060086;
        public static int hacker_cyan = 0x7f060080;
        public static int hacker_matrix = 0x7f060083;
        public static int hacker_matrix_dim = 0x7f060084;
        public static int hacker_text_secondary = 0x7f060088;
        public static int hacker_text_dim = 0x7f060087;
        public static int hacker_hint = 0x7f060081;
        public static int hacker_border = 0x7f06007a;
        public static int hacker_alert = 0x7f06006f;
        public static int hacker_nav_muted = 0x7f060085;
        public static int hacker_bubble_me_fill = 0x7f06007b;
        public static int hacker_bubble_other_fill = 0x7f06007c;
        public static int hacker_input_stroke = 0x7f060082;
        public static int hacker_call_scrim = 0x7f06007d;

        public static int hacker_avatar_1 = 0x7f060070;
        public static int hacker_avatar_2 = 0x7f060071;
        public static int hacker_avatar_3 = 0x7f060072;
        public static int hacker_avatar_4 = 0x7f060073;
        public static int hacker_avatar_5 = 0x7f060074;
        public static int hacker_avatar_6 = 0x7f060075;
        public static int hacker_avatar_7 = 0x7f060076;
        public static int hacker_avatar_8 = 0x7f060077;

        public static int bubble_me_text = 0x7f06002a;
        public static int bubble_other_text = 0x7f06002c;
        public static int bubble_other_time = 0x7f06002d;
        public static int bubble_me_time = 0x7f06002b;
        public static int bubble_link = 0x7f060029;

        private color() {
        }
    }

    public static final class drawable {
        public static int app_window_bg = 0x7f080077;
        public static int bg_app = 0x7f08007a;
        public static int bg_bubble_me = 0x7f08007b;
        public static int bg_bubble_other = 0x7f08007c;
        public static int bg_chat_matrix = 0x7f08007d;
        public static int bg_matrix_columns = 0x7f08007e;
        public static int bg_online_dot_offline = 0x7f08007f;
        public static int bg_online_dot_online = 0x7f080080;
        public static int bg_sheet_handle = 0x7f080081;
        public static int ic_launcher_background = 0x7f0800b2;
        public static int ic_more_vert_24 = 0x7f0800b6;
        public static int ic_nav_blocked_24 = 0x7f0800bc;
        public static int ic_nav_wip_terminal = 0x7f0800bd;

        public static int ic_wip_hacker_banner = 0x7f0800c0;
        public static int ic_search_24 = 0x7f0800be;
        public static int nav_blocked = 0x7f0800fc;
        public static int nav_close = 0x7f0800fd;
        public static int nav_groups = 0x7f0800fe;
        public static int nav_messages = 0x7f0800ff;
        public static int nav_profile = 0x7f080100;
        public static int nav_search = 0x7f080101;

        private drawable() {
        }
    }

    public static final class id {
        public static int actionCloseSecuritySettings = 0x7f090030;
        public static int action_block_user = 0x7f09003b;
        public static int action_remove_contact = 0x7f090045;

        public static int bottomMenu = 0x7f090068;

        public static int btnAccept = 0x7f09006d;
        public static int btnAttach = 0x7f09006e;
        public static int btnAttachGroupMessage = 0x7f09006f;
        public static int btnAttachmentMenu = 0x7f090070;
        public static int btnBanGroupMember = 0x7f090071;
        public static int btnCallTrust = 0x7f090073;
        public static int btnCall = 0x7f090072;
        public static int btnCancelUpload = 0x7f090075;
        public static int btnCancel = 0x7f090074;
        public static int btnChatExtras = 0x7f090076;
        public static int btnCopyFingerprint = 0x7f090078;
        public static int btnCopyShortCode = 0x7f090079;
        public static int btnContactMenu = 0x7f090077;
        public static int btnCreateGroup = 0x7f09007a;
        public static int btnCreateGroupStub = 0x7f09007b;
        public static int btnDecline = 0x7f09007c;
        public static int btnDeleteGroup = 0x7f09007d;
        public static int btnDrawerCallHistory = 0x7f09007e;
        public static int btnDrawerNotificationCenter = 0x7f09007f;
        public static int btnFilterAllCalls = 0x7f090080;
        public static int btnFilterMissedCalls = 0x7f090081;
        public static int btnFilterVideoCalls = 0x7f090082;
        public static int btnGifSearch = 0x7f090083;
        public static int btnGoToLogin = 0x7f090084;
        public static int btnGoToRegister = 0x7f090085;
        public static int btnGroupMuteAll = 0x7f090086;
        public static int btnHangup = 0x7f090087;
        public static int btnInviteGroupMember = 0x7f09008a;
        public static int btnInviteAccept = 0x7f090088;
        public static int btnInviteDecline = 0x7f090089;
        public static int btnJoinGroupStub = 0x7f09008c;
        public static int btnJoinGroup = 0x7f09008b;
        public static int btnLogin = 0x7f09008d;
        public static int btnLogout = 0x7f09008e;
        public static int btnMediaMenu = 0x7f09008f;
        public static int btnMenuBlocked = 0x7f090090;
        public static int btnMenuContacts = 0x7f090091;
        public static int btnMenuExit = 0x7f090092;
        public static int btnMenuProfile = 0x7f090093;
        public static int btnMenuSearch = 0x7f090094;
        public static int btnMenuWip = 0x7f090095;
        public static int btnMute = 0x7f090096;
        public static int btnPeerTrust = 0x7f090097;
        public static int btnPlayVoice = 0x7f090098;
        public static int btnProfileChangeAvatar = 0x7f090099;
        public static int btnProfileClearCache = 0x7f09009a;
        public static int btnProfileRemoveAvatar = 0x7f09009b;
        public static int btnProfileSecurity = 0x7f09009c;
        public static int btnRegister = 0x7f09009d;
        public static int btnRemovePin = 0x7f09009e;
        public static int btnRotateE2eKey = 0x7f09009f;
        public static int btnSend = 0x7f0900a0;
        public static int btnSendGroupMessage = 0x7f0900a1;
        public static int btnSetupOrChangePin = 0x7f0900a2;
        public static int btnSheetAddContact = 0x7f0900a3;
        public static int btnSheetSearch = 0x7f0900a4;
        public static int btnSpeaker = 0x7f0900a5;
        public static int btnToggleGroupMemberMute = 0x7f0900a6;
        public static int btnUnblock = 0x7f0900a7;
        public static int btnUnlockResetSession = 0x7f0900a8;
        public static int btnUnlockSubmit = 0x7f0900a9;
        public static int btnVideoCall = 0x7f0900aa;
        public static int btnVideoHangup = 0x7f0900ab;
        public static int btnVideoMute = 0x7f0900ac;
        public static int btnVideoSpeaker = 0x7f0900ad;
        public static int btnVoice = 0x7f0900ae;

        public static int bubbleContent = 0x7f0900af;
        public static int bubbleWidthFrame = 0x7f0900b0;

        public static int ivChatPeerAvatar = 0x7f090174;
        public static int ivGroupMessageAvatar = 0x7f090176;
        public static int cardBlockedList = 0x7f0900b7;
        public static int cardCall = 0x7f0900b8;
        public static int cardCallHistoryOutcome = 0x7f0900b9;
        public static int cardContacts = 0x7f0900bb;
        public static int cardDrawerCallHistoryBadge = 0x7f0900bc;
        public static int cardGroupMessageAvatar = 0x7f0900bd;
        public static int cardHeader = 0x7f0900be;
        public static int cardIncomingCall = 0x7f0900bf;
        public static int cardMessages = 0x7f0900c0;
        public static int cardOutgoingCall = 0x7f0900c1;

        public static int cardProfileAvatar = 0x7f0900c2;
        public static int cardProfileCache = 0x7f0900c3;
        public static int cardProfileDisclaimer = 0x7f0900c4;
        public static int cardProfileId = 0x7f0900c5;
        public static int cardProfileSecurity = 0x7f0900c6;
        public static int cardProfileShareQr = 0x7f0900c7;
        public static int cardSearchResult = 0x7f0900c8;
        public static int cardUnlock = 0x7f0900c9;
        public static int cardVideoControls = 0x7f0900cb;
        public static int switchBiometricUnlock = 0x7f090269;
        public static int switchTrustedCallRequired = 0x7f09026a;
        public static int cardAvatar = 0x7f0900b5;
        public static int cardAvatarWrap = 0x7f0900b6;
        public static int cardChatPeerAvatar = 0x7f0900ba;
        public static int cardUserChip = 0x7f0900ca;

        public static int ivProfileAvatar = 0x7f090179;
        public static int ivProfileShareQr = 0x7f09017a;
        public static int ivIncomingAvatar = 0x7f090177;
        public static int ivOutgoingAvatar = 0x7f090178;
        public static int ivSecurityQr = 0x7f09017b;
        public static int ivSplashLogo = 0x7f09017c;
        public static int ivCallAvatar = 0x7f090173;
        public static int ivContactAvatar = 0x7f090175;
        public static int ivWipIcon = 0x7f09017d;

        public static int callHistoryRoot = 0x7f0900b3;

        public static int contactsStatusWrap = 0x7f0900e4;
        public static int contentRoot = 0x7f0900e8;
        public static int drawerLayout = 0x7f090110;
        public static int drawerProfile = 0x7f090111;
        public static int edtUserIdSearch = 0x7f09011a;
        public static int tilUserId = 0x7f09028c;

        public static int etGifSearch = 0x7f090123;
        public static int etGroupMessage = 0x7f090124;
        public static int etLogin = 0x7f090125;
        public static int etMessage = 0x7f090126;
        public static int etName = 0x7f090127;
        public static int etPassword = 0x7f090128;
        public static int etPinConfirm = 0x7f090129;
        public static int etPinNew = 0x7f09012a;
        public static int etPinOld = 0x7f09012b;
        public static int etUnlockPin = 0x7f09012c;
        public static int fabVideoControls = 0x7f090130;
        public static int fileAttachmentRow = 0x7f090132;
        public static int uploadProgress = 0x7f09030a;
        public static int uploadProgressRow = 0x7f09030b;
        public static int gifPage = 0x7f090149;

        public static int groupComposer = 0x7f09014e;
        public static int groupChatRoot = 0x7f09014d;
        public static int groupDetailsRoot = 0x7f09014f;
        public static int groupMemberActions = 0x7f090150;
        public static int groupsRoot = 0x7f090154;

        public static int imagePreview = 0x7f090167;
        public static int inputBar = 0x7f09016c;

        public static int layoutCallControls = 0x7f090182;
        public static int localVideo = 0x7f09018c;

        public static int mediaContainer = 0x7f0901a7;
        public static int hubViewPager = 0x7f09015f;

        public static int normalInputContent = 0x7f0901da;

        public static int scrollGroupDetails = 0x7f09022b;
        public static int notificationsRoot = 0x7f0901df;

        public static int pbContactsLoading = 0x7f0901ff;
        public static int pbSplash = 0x7f090200;
        public static int progressUpdateDownload = 0x7f090208;
        public static int scrollGroups = 0x7f09022c;
        public static int scrollWipContent = 0x7f090231;
        public static int toolbarBlocked = 0x7f090293;
        public static int toolbarCallHistory = 0x7f090294;
        public static int toolbarGroupChat = 0x7f090295;
        public static int toolbarGroupDetails = 0x7f090296;
        public static int toolbarGroups = 0x7f090297;
        public static int toolbarNotifications = 0x7f090298;
        public static int toolbarSecuritySettings = 0x7f090299;
        public static int toolbarWip = 0x7f09029a;
        public static int toggleCallHistoryFilter = 0x7f090292;
        public static int rootChat = 0x7f090216;

        public static int rvBlocked = 0x7f090219;
        public static int rvCallHistory = 0x7f09021a;
        public static int rvContacts = 0x7f09021b;
        public static int rvEmoji = 0x7f09021c;
        public static int rvGif = 0x7f09021d;
        public static int rvGroupInvites = 0x7f09021e;
        public static int rvGroupMessages = 0x7f090220;
        public static int rvGroups = 0x7f090221;
        public static int rvMessages = 0x7f090222;
        public static int rvNotifications = 0x7f090223;
        public static int rvStickers = 0x7f090224;

        public static int remoteVideo = 0x7f09020e;
        public static int videoContainer = 0x7f09030e;
        public static int videoThumb = 0x7f09030f;
        public static int viewInboxUnread = 0x7f090310;
        public static int viewOnlineDot = 0x7f090311;
        public static int viewUnreadDot = 0x7f090312;
        public static int tabChatExtras = 0x7f09026b;
        public static int tvAttachment = 0x7f0902aa;
        public static int tvBlockedBanner = 0x7f0902ab;
        public static int tvBlockedId = 0x7f0902ad;
        public static int tvBlockedName = 0x7f0902ae;

        public static int tvCallBanner = 0x7f0902b0;
        public static int tvCallHistoryDuration = 0x7f0902b1;
        public static int tvCallHistoryEmpty = 0x7f0902b2;
        public static int tvCallHistoryMeta = 0x7f0902b3;
        public static int tvCallHistoryOutcome = 0x7f0902b4;
        public static int tvCallHistoryPeer = 0x7f0902b5;

        public static int tvCallee = 0x7f0902ba;
        public static int tvCaller = 0x7f0902bb;
        public static int tvChatBanner = 0x7f0902bc;
        public static int tvChatStatus = 0x7f0902be;

        public static int tvCurrentUser = 0x7f0902c1;

        public static int tvGroupsLabel = 0x7f0902d2;

        public static int tvInvitesLabel = 0x7f0902dc;
        public static int tvInvitesEmpty = 0x7f0902db;

        public static int tvInboxBody = 0x7f0902d3;
        public static int tvInboxTime = 0x7f0902d4;
        public static int tvInboxTitle = 0x7f0902d5;

        public static int tvPeerTrust = 0x7f0902e4;
        public static int tvLoginBanner = 0x7f0902df;
        public static int tvLogin = 0x7f0902de;
        public static int tvBlockedTitle = 0x7f0902af;
        public static int tvBlockedEmpty = 0x7f0902ac;
        public static int tvCallHistoryTime = 0x7f0902b6;
        public static int tvWipBanner = 0x7f090304;
        public static int tvWipTitle = 0x7f090305;

        public static int tvCallTitle = 0x7f0902b9;
        public static int tvProfileUserId = 0x7f0902eb;

        public static int tvContactsEmpty = 0x7f0902c0;
        public static int tvContactsBanner = 0x7f0902bf;
        public static int tvDrawerCallHistoryBadge = 0x7f0902c2;
        public static int tvDrawerProfileBanner = 0x7f0902c3;

        public static int tvGroupsEmpty = 0x7f0902d1;

        public static int tvInviteTitle = 0x7f0902da;
        public static int tvInviteBody = 0x7f0902d9;
        public static int tvLastPreview = 0x7f0902dd;

        public static int tvNotificationsEmpty = 0x7f0902e1;
        public static int tvGroupPreview = 0x7f0902d0;

        public static int tvReceipt = 0x7f0902ec;

        public static int voiceRow = 0x7f09031e;
        public static int voiceRecordingPanel = 0x7f09031d;
        public static int voiceWaveView = 0x7f09031f;
        public static int voiceRecordEqualizer = 0x7f09031c;
        public static int tvVoiceRecordTime = 0x7f090303;
        public static int tvVoiceDuration = 0x7f090302;
        public static int tvTimer = 0x7f0902f9;

        public static int tvCallPeerTrust = 0x7f0902b7;
        public static int tvCallStatus = 0x7f0902b8;
        public static int tvChatName = 0x7f0902bd;

        public static int tvGroupMessageTextMe = 0x7f0902ca;
        public static int tvGroupMessageTextOther = 0x7f0902cb;
        public static int tvGroupMessageTimeMe = 0x7f0902cc;
        public static int tvGroupMessageTimeOther = 0x7f0902cd;
        public static int tvGroupMessageSenderOther = 0x7f0902c9;

        public static int tvGroupDetailsCode = 0x7f0902c4;
        public static int tvGroupDetailsMode = 0x7f0902c5;
        public static int tvGroupDetailsName = 0x7f0902c6;
        public static int tvGroupMemberMeta = 0x7f0902c7;
        public static int tvGroupMemberName = 0x7f0902c8;
        public static int tvGroupMeta = 0x7f0902ce;
        public static int tvGroupName = 0x7f0902cf;

        public static int tvIncomingBanner = 0x7f0902d6;
        public static int tvIncomingTitle = 0x7f0902d7;
        public static int tvIncomingTrust = 0x7f0902d8;
        public static int tvOutgoingBanner = 0x7f0902e2;
        public static int tvOutgoingTrust = 0x7f0902e3;
        public static int tvName = 0x7f0902e0;

        public static int securitySettingsRoot = 0x7f09023e;
        public static int securitySettingsContent = 0x7f09023d;
        public static int tvProfileName = 0x7f0902e8;
        public static int tvProfileRegDate = 0x7f0902e9;
        public static int tvProfileAppVersion = 0x7f0902e5;
        public static int tvProfileLogin = 0x7f0902e7;
        public static int tvProfileUpdateStatus = 0x7f0902ea;

        public static int tvStatus = 0x7f0902f5;
        public static int tvTenorHint = 0x7f0902f6;

        public static int scrollProfileDrawer = 0x7f09022f;

        public static int rvGroupMembers = 0x7f09021f;

        public static int tvSplashStatus = 0x7f0902f4;

        public static int tvProfileCacheSize = 0x7f0902e6;

        public static int tvScreenSubtitle = 0x7f0902ed;
        public static int tvScreenTitle = 0x7f0902ee;
        public static int tvSecurityFingerprint = 0x7f0902ef;
        public static int tvSecurityShortCode = 0x7f0902f0;
        public static int tvSheetResultId = 0x7f0902f1;
        public static int tvSheetResultLogin = 0x7f0902f2;
        public static int tvSheetResultName = 0x7f0902f3;
        public static int tvText = 0x7f0902f7;
        public static int tvTime = 0x7f0902f8;
        public static int tvTitle = 0x7f0902fa;
        public static int tvUnlockBanner = 0x7f0902fb;
        public static int tvUnlockSubtitle = 0x7f0902fc;
        public static int tvUnlockTitle = 0x7f0902fd;
        public static int tvUpdateDownloadBytes = 0x7f0902fe;
        public static int tvUpdateDownloadTitle = 0x7f0902ff;
        public static int tvUploadBytes = 0x7f090300;
        public static int tvUserId = 0x7f090301;
        public static int wipPageRoot = 0x7f090322;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_app_unlock = 0x7f0c001c;
        public static int activity_call = 0x7f0c001d;
        public static int activity_call_history = 0x7f0c001e;
        public static int activity_chat = 0x7f0c001f;
        public static int activity_contacts = 0x7f0c0020;
        public static int activity_group_chat = 0x7f0c0021;
        public static int activity_group_details = 0x7f0c0022;
        public static int activity_incoming_call = 0x7f0c0023;
        public static int activity_login = 0x7f0c0024;
        public static int activity_notifications = 0x7f0c0025;
        public static int activity_outgoing_call = 0x7f0c0026;
        public static int activity_register = 0x7f0c0027;
        public static int activity_security_settings = 0x7f0c0028;
        public static int activity_splash = 0x7f0c0029;
        public static int dialog_update_download = 0x7f0c003d;
        public static int bottom_sheet_chat_extras = 0x7f0c002a;
        public static int bottom_sheet_find_user = 0x7f0c002b;
        public static int dialog_change_pin = 0x7f0c003c;
        public static int fragment_blocked_contacts_page = 0x7f0c003f;
        public static int fragment_contacts_home = 0x7f0c0040;
        public static int fragment_groups_home = 0x7f0c0041;
        public static int fragment_wip_page = 0x7f0c0042;
        public static int include_contacts_bottom_nav = 0x7f0c0045;
        public static int item_blocked_contact = 0x7f0c0046;
        public static int item_call_history_entry = 0x7f0c0047;
        public static int item_contact = 0x7f0c0048;
        public static int item_emoji_cell = 0x7f0c0049;
        public static int item_gif_thumb = 0x7f0c004a;
        public static int item_group_invite = 0x7f0c004b;
        public static int item_group_member = 0x7f0c004c;
        public static int item_group_message_me = 0x7f0c004d;
        public static int item_group_message_other = 0x7f0c004e;
        public static int item_group_preview = 0x7f0c004f;
        public static int item_inbox_notification = 0x7f0c0050;
        public static int item_message_me = 0x7f0c0051;
        public static int item_message_other = 0x7f0c0052;

        private layout() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f120032;
        public static int btn_add_contact = 0x7f120043;
        public static int btn_commit_user = 0x7f120044;
        public static int btn_execute_login = 0x7f120045;
        public static int btn_execute_query = 0x7f120046;
        public static int btn_go_login = 0x7f120047;
        public static int btn_go_register = 0x7f120048;
        public static int btn_logout_session = 0x7f120049;
        public static int btn_send = 0x7f12004a;
        public static int block_user = 0x7f120039;
        public static int blocked_list_title = 0x7f12003d;
        public static int blocked_list_empty = 0x7f12003b;
        public static int unblock_and_restore_contact = 0x7f120278;
        public static int contacts_title = 0x7f1200d4;
        public static int contacts_empty = 0x7f1200cf;

        public static int gcm_defaultSenderId = 0x7f1200ef;
        public static int google_api_key = 0x7f1200f3;
        public static int google_app_id = 0x7f1200f4;
        public static int google_crash_reporting_api_key = 0x7f1200f5;
        public static int google_storage_bucket = 0x7f1200f6;

        public static int login_title = 0x7f12013e;
        public static int name_hint = 0x7f1201ea;
        public static int notification_center_title = 0x7f1201f4;
        public static int password_hint = 0x7f1201fc;

        public static int profile_avatar = 0x7f120204;
        public static int profile_remove_avatar = 0x7f120213;

        public static int profile_security_open = 0x7f120214;

        public static int project_id = 0x7f12021d;
        public static int register_title = 0x7f120223;

        public static int contact_added = 0x7f1200cd;

        public static int security_settings_title = 0x7f120250;
        public static int splash_percent_zero = 0x7f120258;
        public static int timer_mm_ss = 0x7f120262;
        public static int user_not_found = 0x7f120290;

        public static int delete = 0x7f1200d9;
        public static int ui_banner_user_profile = 0x7f12026d;

        public static int groups_title = 0x7f12011d;
        public static int nav_content_desc_contacts = 0x7f1201eb;
        public static int nav_content_desc_profile = 0x7f1201ec;
        public static int nav_exit_app = 0x7f1201ed;
        public static int attachment_pick = 0x7f120036;
        public static int you_prefix = 0x7f12029e;
        public static int download_failed = 0x7f1200dd;
        public static int save_to_downloads = 0x7f120226;
        public static int save_to_gallery = 0x7f120228;
        public static int saved_to_gallery = 0x7f12022b;
        public static int update_available_title = 0x7f12027c;
        public static int update_changelog_prefix = 0x7f12027d;
        public static int update_download = 0x7f12027e;
        public static int update_download_background_hint = 0x7f120280;
        public static int update_download_failed_hint = 0x7f120283;
        public static int profile_reg_date_fmt = 0x7f120212;
        public static int profile_cache_title = 0x7f12020d;

        public static int ui_banner_node_contacts = 0x7f120269;
        public static int ui_banner_video_session = 0x7f12026e;

        public static int security_lock_title = 0x7f12023d;

        public static int ui_banner_secure_channel = 0x7f12026b;
        public static int ui_banner_secure_session = 0x7f12026c;
        public static int groups_create_name_hint = 0x7f1200fd;
        public static int groups_join_code_hint = 0x7f120109;
        public static int groups_invites_title = 0x7f120108;
        public static int ui_banner_new_user_register = 0x7f120268;

        public static int ui_banner_voip = 0x7f12026f;
        public static int call_btn_end_short = 0x7f12004d;
        public static int call_btn_speaker_short = 0x7f120052;

        public static int call_btn_mute_short = 0x7f12004f;
        public static int call_btn_mute = 0x7f12004e;

        public static int contacts_loading = 0x7f1200d1;
        public static int ui_banner_blocked_peers = 0x7f120265;
        public static int media_menu = 0x7f12019f;
        public static int invalid_id = 0x7f12012b;

        public static int user_login_at = 0x7f12028f;

        public static int peer_no_encryption_key = 0x7f120202;

        public static int profile_app_version_fmt = 0x7f120203;

        public static int app_lock_use_pin = 0x7f120031;
        public static int wip_banner_line = 0x7f120297;

        public static int groups_can_write = 0x7f1200fa;
        public static int groups_cannot_write = 0x7f1200fb;

        public static int key_trust_check_short_code = 0x7f12012f;
        public static int key_trust_no_key = 0x7f120133;
        public static int key_trust_saved = 0x7f120134;

        public static int receipt_read_mark = 0x7f120221;
        public static int attachment_tap_to_retry = 0x7f120037;
        public static int attachment_encrypt_failed = 0x7f120035;
        public static int key_trust_short_code_hint = 0x7f120135;
        public static int receipt_delivered_mark = 0x7f120220;
        public static int security_copy_fingerprint = 0x7f120236;

        public static int key_trust_dialog_message_fmt = 0x7f120131;
        public static int key_trust_verified_fmt = 0x7f12013b;
        public static int profile_update_available_fmt = 0x7f120218;
        public static int profile_update_current = 0x7f12021a;
        public static int profile_update_unknown = 0x7f12021b;
        public static int add_contact_you_blocked_peer = 0x7f12001c;
        public static int key_trust_accept_new = 0x7f12012d;
        public static int key_trust_confirm = 0x7f120130;
        public static int profile_update_checking = 0x7f120219;
        public static int call_trust_pending_status = 0x7f1200a6;

        public static int contact_removed = 0x7f1200ce;
        public static int update_allow_install_hint = 0x7f12027a;
        public static int contact_add_failed_generic = 0x7f1200cc;
        public static int group_attachment_send_failed = 0x7f1200f7;
        public static int login_subtitle_node = 0x7f12013d;
        public static int profile_cache_size_fmt = 0x7f12020c;
        public static int profile_login_fmt = 0x7f120211;
        public static int wip_screen_title = 0x7f12029d;
        public static int update_download_bytes_fmt = 0x7f120281;

        public static int update_download_notification_channel = 0x7f120284;
        public static int update_downloading = 0x7f120289;

        public static int update_available_message = 0x7f12027b;

        public static int wip_group_stub_toast = 0x7f12029b;
        public static int contacts_offline = 0x7f1200d2;

        public static int wip_groups_subtitle = 0x7f12029c;

        public static int ui_banner_outbound_dial = 0x7f12026a;
        public static int ui_banner_inbound_signal = 0x7f120266;

        public static int update_download_ready_title = 0x7f120288;

        public static int call_speaker_on = 0x7f12008c;
        public static int call_speaker_off = 0x7f12008b;

        public static int add_contact_blocked_by_peer = 0x7f12001b;
        public static int already_in_contacts = 0x7f12001d;
        public static int app_lock_banner = 0x7f12001f;
        public static int app_lock_biometric_failed = 0x7f120020;
        public static int app_lock_biometric_subtitle = 0x7f120021;
        public static int app_lock_biometric_title = 0x7f120022;
        public static int app_lock_pin_confirm_action = 0x7f120023;
        public static int app_lock_pin_confirm_subtitle = 0x7f120024;
        public static int app_lock_pin_confirm_title = 0x7f120025;
        public static int app_lock_pin_hint = 0x7f120026;
        public static int app_lock_pin_invalid = 0x7f120027;
        public static int app_lock_pin_mismatch = 0x7f120028;
        public static int app_lock_pin_setup_action = 0x7f120029;
        public static int app_lock_pin_setup_subtitle = 0x7f12002a;
        public static int app_lock_pin_setup_title = 0x7f12002b;
        public static int app_lock_pin_wrong = 0x7f12002c;
        public static int app_lock_reset_session = 0x7f12002d;
        public static int app_lock_unlock_action = 0x7f12002e;
        public static int app_lock_unlock_subtitle = 0x7f12002f;
        public static int app_lock_unlock_title = 0x7f120030;
        public static int attachment_decrypt_failed = 0x7f120034;
        public static int block_sync_failed = 0x7f120038;
        public static int block_user_confirm = 0x7f12003a;
        public static int blocked_list_subtitle = 0x7f12003c;
        public static int call_btn_abort = 0x7f12004b;
        public static int call_btn_accept = 0x7f12004c;
        public static int call_btn_reject = 0x7f120050;
        public static int call_btn_speaker = 0x7f120051;
        public static int call_btn_terminate = 0x7f120053;
        public static int call_camera_failed = 0x7f120054;
        public static int call_controls_toggle = 0x7f120055;
        public static int call_ended_busy = 0x7f120056;
        public static int call_ended_cancelled = 0x7f120057;
        public static int call_ended_declined = 0x7f120058;
        public static int call_ended_ended_ui = 0x7f120059;
        public static int call_ended_error = 0x7f12005a;
        public static int call_ended_hangup = 0x7f12005b;
        public static int call_ended_ice_failed = 0x7f12005c;
        public static int call_ended_kicked = 0x7f12005d;
        public static int call_ended_no_answer = 0x7f12005e;
        public static int call_ended_remote = 0x7f12005f;
        public static int call_ended_security_mismatch = 0x7f120060;
        public static int call_ended_timeout = 0x7f120061;
        public static int call_ended_unavailable = 0x7f120062;
        public static int call_ended_with_reason_code = 0x7f120063;
        public static int call_history_clear_all = 0x7f120064;
        public static int call_history_duration_fmt = 0x7f120065;
        public static int call_history_empty = 0x7f120066;
        public static int call_history_filter_all = 0x7f120067;
        public static int call_history_filter_missed = 0x7f120068;
        public static int call_history_filter_video = 0x7f120069;
        public static int call_history_incoming_audio = 0x7f12006a;
        public static int call_history_incoming_video = 0x7f12006b;
        public static int call_history_missed_badge_fmt = 0x7f12006c;
        public static int call_history_missed_button_fmt = 0x7f12006d;
        public static int call_history_open_chat = 0x7f12006e;
        public static int call_history_outcome_cancelled = 0x7f12006f;
        public static int call_history_outcome_completed = 0x7f120070;
        public static int call_history_outcome_declined = 0x7f120071;
        public static int call_history_outcome_ended = 0x7f120072;
        public static int call_history_outcome_missed = 0x7f120073;
        public static int call_history_outcome_no_answer = 0x7f120074;
        public static int call_history_outcome_rejected = 0x7f120075;
        public static int call_history_outgoing_audio = 0x7f120076;
        public static int call_history_outgoing_video = 0x7f120077;
        public static int call_history_peer_fallback = 0x7f120078;
        public static int call_history_title = 0x7f120079;
        public static int call_identity_changed = 0x7f12007a;
        public static int call_identity_snapshot_mismatch = 0x7f12007b;
        public static int call_identity_unverified = 0x7f12007c;
        public static int call_identity_verified = 0x7f12007d;
        public static int call_mute_off = 0x7f12007e;
        public static int call_mute_on = 0x7f12007f;
        public static int call_permissions_audio_camera = 0x7f120087;
        public static int call_permissions_mic_only = 0x7f120088;
        public static int call_screen_title = 0x7f120089;
        public static int call_signal_identity_mismatch = 0x7f12008a;
        public static int call_status_answer_accept_failed = 0x7f12008d;
        public static int call_status_answer_create_failed = 0x7f12008e;
        public static int call_status_answer_send_failed = 0x7f12008f;
        public static int call_status_answer_sent = 0x7f120090;
        public static int call_status_audio_connected = 0x7f120091;
        public static int call_status_callee_waiting_offer = 0x7f120092;
        public static int call_status_caller_creating_offer = 0x7f120093;
        public static int call_status_connecting = 0x7f120094;
        public static int call_status_connecting_webrtc = 0x7f120095;
        public static int call_status_creating_answer = 0x7f120096;
        public static int call_status_creating_offer = 0x7f120097;
        public static int call_status_ice_lost = 0x7f120098;
        public static int call_status_ice_reconnecting = 0x7f120099;
        public static int call_status_in_call = 0x7f12009a;
        public static int call_status_in_call_timer = 0x7f12009b;
        public static int call_status_offer_accept_failed = 0x7f12009c;
        public static int call_status_offer_create_failed = 0x7f12009d;
        public static int call_status_offer_send_failed = 0x7f12009e;
        public static int call_status_offer_sent = 0x7f12009f;
        public static int call_status_pc_failed = 0x7f1200a0;
        public static int call_status_talking = 0x7f1200a1;
        public static int call_status_video_connected = 0x7f1200a2;
        public static int call_status_waiting_offer = 0x7f1200a3;
        public static int call_timer_zero = 0x7f1200a4;
        public static int call_trust_changed_message = 0x7f1200a5;
        public static int call_trust_required_action = 0x7f1200a7;
        public static int call_trust_required_message = 0x7f1200a8;
        public static int call_trust_required_title = 0x7f1200a9;
        public static int call_ui_connecting = 0x7f1200aa;
        public static int cannot_add_self = 0x7f1200ab;
        public static int chat_blocked_peer = 0x7f1200af;
        public static int chat_extras_gif_search_hint = 0x7f1200b0;
        public static int chat_extras_search = 0x7f1200b1;
        public static int chat_extras_tab_emoji = 0x7f1200b2;
        public static int chat_extras_tab_gif = 0x7f1200b3;
        public static int chat_extras_tab_stickers = 0x7f1200b4;
        public static int chat_extras_tenor_hint = 0x7f1200b5;
        public static int contacts_load_failed = 0x7f1200d0;
        public static int contacts_subtitle = 0x7f1200d3;
        public static int contacts_user_chip_fmt = 0x7f1200d5;
        public static int delete_message_confirm = 0x7f1200da;
        public static int delete_message_menu = 0x7f1200db;
        public static int delete_message_title = 0x7f1200dc;
        public static int find_user_hint = 0x7f1200e5;
        public static int find_user_subtitle_query = 0x7f1200e6;
        public static int find_user_title = 0x7f1200e7;
        public static int groups_action_failed = 0x7f1200f8;
        public static int groups_all_can_write = 0x7f1200f9;
        public static int groups_code_fmt = 0x7f1200fc;
        public static int groups_create_name_invalid = 0x7f1200fe;
        public static int groups_delete = 0x7f1200ff;
        public static int groups_delete_confirm = 0x7f120100;
        public static int groups_deleted_message = 0x7f120101;
        public static int groups_invite_accept = 0x7f120102;
        public static int groups_invite_body_fmt = 0x7f120103;
        public static int groups_invite_by_id = 0x7f120104;
        public static int groups_invite_decline = 0x7f120105;
        public static int groups_invite_sent = 0x7f120106;
        public static int groups_invites_empty = 0x7f120107;
        public static int groups_join_code_invalid = 0x7f12010a;
        public static int groups_list_empty = 0x7f12010b;
        public static int groups_list_title = 0x7f12010c;
        public static int groups_manage_title = 0x7f12010d;
        public static int groups_member_active = 0x7f12010e;
        public static int groups_member_ban = 0x7f12010f;
        public static int groups_member_ban_confirm = 0x7f120110;
        public static int groups_member_banned = 0x7f120111;
        public static int groups_member_mute = 0x7f120112;
        public static int groups_member_pending = 0x7f120113;
        public static int groups_member_unmute = 0x7f120114;
        public static int groups_members_count_fmt = 0x7f120115;
        public static int groups_members_title = 0x7f120116;
        public static int groups_mute_all = 0x7f120117;
        public static int groups_owner_label = 0x7f120118;
        public static int groups_owner_only_write = 0x7f120119;
        public static int groups_preview_empty = 0x7f12011a;
        public static int groups_preview_meta_fmt = 0x7f12011b;
        public static int groups_push_invite_body = 0x7f12011c;
        public static int groups_unmute_all = 0x7f12011e;
        public static int groups_write_disabled = 0x7f12011f;
        public static int inbox_default_message_title = 0x7f120123;
        public static int inbox_encrypted_placeholder = 0x7f120124;
        public static int inbox_open_chat_hint = 0x7f120125;
        public static int inbox_ws_message_title = 0x7f120126;
        public static int incoming_call_title_voice = 0x7f120127;
        public static int incoming_video_call = 0x7f120128;
        public static int incoming_voice_call = 0x7f120129;
        public static int key_trust_changed_fmt = 0x7f12012e;
        public static int key_trust_dialog_title = 0x7f120132;
        public static int key_trust_short_code_match = 0x7f120136;
        public static int key_trust_short_code_message_fmt = 0x7f120137;
        public static int key_trust_short_code_mismatch = 0x7f120138;
        public static int key_trust_short_code_title = 0x7f120139;
        public static int key_trust_unverified_fmt = 0x7f12013a;
        public static int login_hint = 0x7f12013c;
        public static int message_hint = 0x7f1201a0;
        public static int message_send_blocked = 0x7f1201a1;
        public static int message_trust_changed_message = 0x7f1201a2;
        public static int message_trust_required_action = 0x7f1201a3;
        public static int message_trust_required_message = 0x7f1201a4;
        public static int message_trust_required_title = 0x7f1201a5;
        public static int microphone_permission_denied = 0x7f1201a6;
        public static int my_user_id = 0x7f1201e9;
        public static int notification_center_clear_all = 0x7f1201f2;
        public static int notification_center_empty = 0x7f1201f3;
        public static int open_attachment = 0x7f1201f5;
        public static int outgoing_call_cancelled = 0x7f1201f6;
        public static int outgoing_call_declined = 0x7f1201f7;
        public static int outgoing_call_dialing = 0x7f1201f8;
        public static int outgoing_call_ended_remote = 0x7f1201f9;
        public static int outgoing_call_no_answer = 0x7f1201fa;
        public static int outgoing_peer_placeholder = 0x7f1201fb;
        public static int profile_avatar_failed = 0x7f120205;
        public static int profile_avatar_removed = 0x7f120206;
        public static int profile_avatar_updated = 0x7f120207;
        public static int profile_cache_clear = 0x7f120208;
        public static int profile_cache_cleared = 0x7f120209;
        public static int profile_cache_confirm_message = 0x7f12020a;
        public static int profile_cache_confirm_title = 0x7f12020b;
        public static int profile_change_avatar = 0x7f12020e;
        public static int profile_disclaimer = 0x7f12020f;
        public static int profile_id_copied = 0x7f120210;
        public static int profile_security_title = 0x7f120215;
        public static int profile_share_qr_content_description = 0x7f120216;
        public static int profile_share_qr_title = 0x7f120217;
        public static int profile_value_empty = 0x7f12021c;
        public static int register_subtitle_credentials = 0x7f120222;
        public static int remove_contact_confirm = 0x7f120224;
        public static int remove_from_contacts = 0x7f120225;
        public static int save_to_downloads_failed = 0x7f120227;
        public static int save_to_gallery_failed = 0x7f120229;
        public static int saved_to_downloads = 0x7f12022a;
        public static int security_biometric_toggle = 0x7f120230;
        public static int security_calls_subtitle = 0x7f120231;
        public static int security_calls_title = 0x7f120232;
        public static int security_change_pin_action = 0x7f120233;
        public static int security_change_pin_title = 0x7f120234;
        public static int security_close = 0x7f120235;
        public static int security_copy_short_code = 0x7f120237;
        public static int security_fingerprint_copied = 0x7f120238;
        public static int security_fingerprint_label = 0x7f120239;
        public static int security_identity_subtitle = 0x7f12023a;
        public static int security_identity_title = 0x7f12023b;
        public static int security_lock_subtitle = 0x7f12023c;
        public static int security_old_pin_hint = 0x7f12023e;
        public static int security_pin_confirm_hint = 0x7f12023f;
        public static int security_pin_needed_for_biometric = 0x7f120240;
        public static int security_pin_saved = 0x7f120241;
        public static int security_qr_content_description = 0x7f120242;
        public static int security_remove_pin_action = 0x7f120243;
        public static int security_remove_pin_message = 0x7f120244;
        public static int security_remove_pin_title = 0x7f120245;
        public static int security_require_trusted_call_toggle = 0x7f120246;
        public static int security_rotate_key_action = 0x7f120247;
        public static int security_rotate_key_done = 0x7f120248;
        public static int security_rotate_key_done_pending_sync = 0x7f120249;
        public static int security_rotate_key_failed = 0x7f12024a;
        public static int security_rotate_key_message = 0x7f12024b;
        public static int security_rotate_key_title = 0x7f12024c;
        public static int security_save_pin_action = 0x7f12024d;
        public static int security_set_pin_action = 0x7f12024e;
        public static int security_set_pin_title = 0x7f12024f;
        public static int security_settings_unavailable = 0x7f120251;
        public static int security_short_code_copied = 0x7f120252;
        public static int security_short_code_label = 0x7f120253;
        public static int splash_loading_fmt = 0x7f120257;
        public static int status_offline = 0x7f12025d;
        public static int status_online = 0x7f12025e;
        public static int ui_banner_media_panel = 0x7f120267;
        public static int ui_chat_header_placeholder = 0x7f120270;
        public static int ui_emoji_attach = 0x7f120271;
        public static int ui_emoji_mic = 0x7f120272;
        public static int ui_emoji_phone = 0x7f120273;
        public static int ui_emoji_smile = 0x7f120274;
        public static int ui_emoji_video = 0x7f120275;
        public static int ui_send_arrow = 0x7f120276;
        public static int ui_voice_time_zero = 0x7f120277;
        public static int unknown_caller = 0x7f120279;
        public static int update_download_already = 0x7f12027f;
        public static int update_download_failed = 0x7f120282;
        public static int update_download_notification_channel_desc = 0x7f120285;
        public static int update_download_notification_title = 0x7f120286;
        public static int update_download_ready_text = 0x7f120287;
        public static int update_later = 0x7f12028a;
        public static int upload_cancel = 0x7f12028b;
        public static int upload_cancelled = 0x7f12028c;
        public static int upload_progress_mb_fmt = 0x7f12028d;
        public static int user_blocked = 0x7f12028e;
        public static int user_unblocked = 0x7f120291;
        public static int video_call_title = 0x7f120292;
        public static int video_play_overlay = 0x7f120293;
        public static int voice_play = 0x7f120294;
        public static int voice_record_failed = 0x7f120295;
        public static int voice_record_hold_hint = 0x7f120296;
        public static int wip_banner_main = 0x7f120298;
        public static int wip_group_create = 0x7f120299;
        public static int wip_group_join = 0x7f12029a;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_SimpleMessenger = 0x7f1302bd;
        public static int Theme_SimpleMessenger_Splash = 0x7f1302bf;
        public static int Theme_SimpleMessenger_FullScreen = 0x7f1302be;
        public static int Theme_SimpleMessenger_Transparent = 0x7f1302c0;
        public static int Widget_Hacker_Button_Filled = 0x7f13038f;
        public static int Widget_Hacker_Button_Outlined = 0x7f130390;
        public static int Widget_Hacker_TextInputLayout = 0x7f130391;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7f150000;
        public static int data_extraction_rules = 0x7f150001;
        public static int file_paths = 0x7f150002;
        public static int network_security_config = 0x7f150007;

        private xml() {
        }
    }

    public static final class menu {
        public static int menu_contact_item = 0x7f0e0000;
        public static int security_settings_menu = 0x7f0e0001;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0f0000;
        public static int ic_launcher_foreground = 0x7f0f0001;
        public static int ic_launcher_round = 0x7f0f0002;

        private mipmap() {
        }
    }
}
