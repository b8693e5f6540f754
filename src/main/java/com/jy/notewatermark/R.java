package com.jy.notewatermark;

public final class R {
    private R() {
    }

    public static final class color {
        public static int error = 0x7f050059;
        public static int error_container = 0x7f05005c;
        public static int on_error = 0x7f0503ab;
        public static int on_error_container = 0x7f0503ac;
        public static int on_primary = 0x7f0503ad;
        public static int on_primary_container = 0x7f0503ae;
        public static int on_secondary = 0x7f0503af;
        public static int on_secondary_container = 0x7f0503b0;
        public static int on_surface = 0x7f0503b1;
        public static int on_surface_variant = 0x7f0503b2;
        public static int on_tertiary = 0x7f0503b3;
        public static int on_tertiary_container = 0x7f0503b4;
        public static int outline = 0x7f0503b5;
        public static int outline_variant = 0x7f0503b6;
        public static int primary = 0x7f0503b7;
        public static int primary_container = 0x7f0503b8;
        public static int secondary = 0x7f0503c3;
        public static int secondary_container = 0x7f0503c4;
        public static int segment_container = 0x7f0503c9;
        public static int surface = 0x7f0503ca;
        public static int surface_bright = 0x7f0503cb;
        public static int surface_container = 0x7f0503cc;
        public static int surface_container_high = 0x7f0503cd;
        public static int surface_container_highest = 0x7f0503ce;
        public static int surface_container_low = 0x7f0503cf;
        public static int surface_container_lowest = 0x7f0503d0;
        public static int surface_dim = 0x7f0503d1;
        public static int tertiary = 0x7f0503d8;
        public static int tertiary_container = 0x7f0503d9;

        private color() {
        }
    }

    public static final class dimen {
        public static int bullet_radius = 0x7f060052;
        public static int content_max_width = 0x7f06005e;
        public static int hairline = 0x7f060097;
        public static int icon_inline = 0x7f06009f;
        public static int list_leading = 0x7f0600a3;
        public static int list_leading_glyph = 0x7f0600a4;
        public static int loading_indicator = 0x7f0600a5;
        public static int page_gutter = 0x7f060463;
        public static int segment_gap = 0x7f060464;
        public static int space_lg = 0x7f060465;
        public static int space_md = 0x7f060466;
        public static int space_section = 0x7f060467;
        public static int space_sm = 0x7f060468;
        public static int space_xl = 0x7f060469;
        public static int space_xs = 0x7f06046a;
        public static int touch_target = 0x7f060473;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int ic_download = 0x7f07008f;
        public static int ic_export = 0x7f070092;
        public static int ic_launcher_background = 0x7f070094;
        public static int ic_launcher_foreground = 0x7f070095;
        public static int ic_launcher_monochrome = 0x7f070096;
        public static int ic_lock = 0x7f070097;
        public static int ic_refresh = 0x7f0700a0;
        public static int ic_stat_update = 0x7f0700a2;
        public static int ic_status_active = 0x7f0700a3;
        public static int ic_status_alert = 0x7f0700a4;
        public static int segment_gap = 0x7f070129;

        private drawable() {
        }
    }

    public static final class id {
        public static int appBar = 0x7f080052;
        public static int applyHint = 0x7f080053;
        public static int autoCard = 0x7f080058;
        public static int autoDetail = 0x7f08005c;
        public static int autoSwitch = 0x7f08005f;
        public static int autoText = 0x7f080060;
        public static int autoTitle = 0x7f080061;
        public static int collapsing = 0x7f080087;
        public static int content = 0x7f08008c;
        public static int exportBody = 0x7f0800c8;
        public static int exportContent = 0x7f0800c9;
        public static int exportItem = 0x7f0800ca;
        public static int exportNotes = 0x7f0800cb;
        public static int exportPaper = 0x7f0800cc;
        public static int exportPrivacy = 0x7f0800cd;
        public static int exportPrivacyIcon = 0x7f0800ce;
        public static int exportPrivacyRow = 0x7f0800cf;
        public static int exportProgress = 0x7f0800d0;
        public static int exportSection = 0x7f0800d1;
        public static int exportStatus = 0x7f0800d2;
        public static int exportTitle = 0x7f0800d3;
        public static int inputItem = 0x7f080102;
        public static int inputLayout = 0x7f080103;
        public static int modeBlank = 0x7f080132;
        public static int modeCustom = 0x7f080133;
        public static int modeHidden = 0x7f080134;
        public static int previewCard = 0x7f080194;
        public static int previewDivider = 0x7f080195;
        public static int previewFooter = 0x7f080196;
        public static int previewLabel = 0x7f080197;
        public static int previewNote = 0x7f080198;
        public static int previewSheet = 0x7f080199;
        public static int previewWatermark = 0x7f08019a;
        public static int root = 0x7f0801a8;
        public static int sampleBody = 0x7f0801ab;
        public static int sampleTitle = 0x7f0801ac;
        public static int scroll = 0x7f0801b2;
        public static int shareGroup = 0x7f0801c4;
        public static int shareSection = 0x7f0801c5;
        public static int sheetMeta = 0x7f0801c8;
        public static int sheetNotes = 0x7f0801c9;
        public static int sheetPage = 0x7f0801ca;
        public static int sheetScroll = 0x7f0801cb;
        public static int sheetTitle = 0x7f0801cc;
        public static int sheetUpdate = 0x7f0801cd;
        public static int statusAction = 0x7f0801ee;
        public static int statusCard = 0x7f0801ef;
        public static int statusDetail = 0x7f0801f0;
        public static int statusGroup = 0x7f0801f1;
        public static int statusIcon = 0x7f0801f2;
        public static int statusLoading = 0x7f0801f3;
        public static int statusNotes = 0x7f0801f4;
        public static int statusPaper = 0x7f0801f5;
        public static int statusText = 0x7f0801f6;
        public static int statusTitle = 0x7f0801f7;
        public static int toolbar = 0x7f080222;
        public static int updateAction = 0x7f080236;
        public static int updateCard = 0x7f080237;
        public static int updateDetail = 0x7f080238;
        public static int updateGroup = 0x7f080239;
        public static int updateHeader = 0x7f08023a;
        public static int updateIcon = 0x7f08023b;
        public static int updateItem = 0x7f08023c;
        public static int updateMeta = 0x7f08023d;
        public static int updateNotes = 0x7f08023e;
        public static int updateProgress = 0x7f08023f;
        public static int updateSection = 0x7f080240;
        public static int updateSource = 0x7f080241;
        public static int updateStatus = 0x7f080242;
        public static int updateTitle = 0x7f080243;
        public static int versionAction = 0x7f080245;
        public static int versionCard = 0x7f080246;
        public static int versionDetail = 0x7f080247;
        public static int versionIcon = 0x7f080248;
        public static int versionLoading = 0x7f080249;
        public static int versionText = 0x7f08024a;
        public static int versionTitle = 0x7f08024b;
        public static int watermarkInput = 0x7f080257;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_config = 0x7f0b001c;
        public static int item_status = 0x7f0b002f;
        public static int item_update = 0x7f0b0030;
        public static int sheet_release = 0x7f0b0073;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_description = 0x7f0f001c;
        public static int app_name = 0x7f0f001d;
        public static int app_notes = 0x7f0f001e;
        public static int app_paper = 0x7f0f001f;
        public static int app_subtitle = 0x7f0f0020;
        public static int apply_hint = 0x7f0f0022;
        public static int auto_off = 0x7f0f0023;
        public static int auto_on = 0x7f0f0024;
        public static int auto_on_silent = 0x7f0f0025;
        public static int auto_title = 0x7f0f0026;
        public static int checked_day = 0x7f0f003c;
        public static int checked_minutes = 0x7f0f003d;
        public static int checked_now = 0x7f0f003e;
        public static int checked_today = 0x7f0f003f;
        public static int date_other_year = 0x7f0f0041;
        public static int date_this_year = 0x7f0f0042;
        public static int export_action_notes = 0x7f0f0045;
        public static int export_action_paper = 0x7f0f0046;
        public static int export_body = 0x7f0f0047;
        public static int export_cannot_open = 0x7f0f0048;
        public static int export_interrupted = 0x7f0f0049;
        public static int export_missing = 0x7f0f004a;
        public static int export_privacy = 0x7f0f004b;
        public static int export_requested = 0x7f0f004c;
        public static int export_retry_notes = 0x7f0f004d;
        public static int export_retry_paper = 0x7f0f004e;
        public static int export_running = 0x7f0f004f;
        public static int export_section = 0x7f0f0050;
        public static int export_title = 0x7f0f0051;
        public static int export_working = 0x7f0f0052;
        public static int mode_blank = 0x7f0f0087;
        public static int mode_blank_detail = 0x7f0f0088;
        public static int mode_custom = 0x7f0f0089;
        public static int mode_custom_detail = 0x7f0f008a;
        public static int mode_custom_empty = 0x7f0f008b;
        public static int mode_hidden = 0x7f0f008c;
        public static int mode_hidden_detail = 0x7f0f008d;
        public static int preview_label = 0x7f0f00dd;
        public static int preview_note = 0x7f0f00de;
        public static int preview_sample_body = 0x7f0f00df;
        public static int preview_sample_title = 0x7f0f00e0;
        public static int preview_sample_watermark_notes = 0x7f0f00e1;
        public static int preview_sample_watermark_paper = 0x7f0f00e2;
        public static int share_section = 0x7f0f00e7;
        public static int sheet_empty = 0x7f0f00e8;
        public static int sheet_page = 0x7f0f00e9;
        public static int sheet_title = 0x7f0f00ea;
        public static int status_active = 0x7f0f00ed;
        public static int status_active_detail = 0x7f0f00ee;
        public static int status_ask_scope = 0x7f0f00ef;
        public static int status_checking = 0x7f0f00f1;
        public static int status_checking_detail = 0x7f0f00f2;
        public static int status_idle = 0x7f0f00f3;
        public static int status_idle_detail = 0x7f0f00f4;
        public static int status_inactive = 0x7f0f00f5;
        public static int status_inactive_detail = 0x7f0f00f6;
        public static int status_missing = 0x7f0f00f7;
        public static int status_missing_detail = 0x7f0f00f8;
        public static int status_recheck = 0x7f0f00f9;
        public static int status_scope = 0x7f0f00fa;
        public static int status_scope_detail = 0x7f0f00fb;
        public static int status_stale = 0x7f0f00fc;
        public static int status_stale_detail = 0x7f0f00fd;
        public static int update_allow = 0x7f0f00fe;
        public static int update_available = 0x7f0f00ff;
        public static int update_cancel = 0x7f0f0100;
        public static int update_cancelled = 0x7f0f0101;
        public static int update_channel = 0x7f0f0102;
        public static int update_channel_detail = 0x7f0f0103;
        public static int update_confirm = 0x7f0f0104;
        public static int update_continue = 0x7f0f0105;
        public static int update_done = 0x7f0f0106;
        public static int update_done_text = 0x7f0f0107;
        public static int update_done_title = 0x7f0f0108;
        public static int update_downloading = 0x7f0f0109;
        public static int update_error_blocked = 0x7f0f010a;
        public static int update_error_conflict = 0x7f0f010b;
        public static int update_error_http = 0x7f0f010c;
        public static int update_error_incompatible = 0x7f0f010d;
        public static int update_error_incomplete = 0x7f0f010e;
        public static int update_error_install = 0x7f0f010f;
        public static int update_error_install_detail = 0x7f0f0110;
        public static int update_error_invalid = 0x7f0f0111;
        public static int update_error_mismatch = 0x7f0f0112;
        public static int update_error_network = 0x7f0f0113;
        public static int update_error_none = 0x7f0f0114;
        public static int update_error_not_ours = 0x7f0f0115;
        public static int update_error_offline = 0x7f0f0116;
        public static int update_error_page = 0x7f0f0117;
        public static int update_error_session = 0x7f0f0118;
        public static int update_error_signature = 0x7f0f0119;
        public static int update_error_ssl = 0x7f0f011a;
        public static int update_error_storage = 0x7f0f011b;
        public static int update_error_timeout = 0x7f0f011c;
        public static int update_installing = 0x7f0f011d;
        public static int update_meta = 0x7f0f011e;
        public static int update_notes = 0x7f0f011f;
        public static int update_notice_text = 0x7f0f0120;
        public static int update_notice_title = 0x7f0f0121;
        public static int update_now = 0x7f0f0122;
        public static int update_permission = 0x7f0f0123;
        public static int update_retry = 0x7f0f0124;
        public static int update_section = 0x7f0f0125;
        public static int update_source = 0x7f0f0126;
        public static int version_checking = 0x7f0f0127;
        public static int version_failed = 0x7f0f0128;
        public static int version_latest = 0x7f0f0129;
        public static int version_newer = 0x7f0f012a;
        public static int version_title = 0x7f0f012b;
        public static int version_unchecked = 0x7f0f012c;
        public static int watermark_hint = 0x7f0f012d;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f10000b;
        public static int Shape_Sujian_Notice = 0x7f100173;
        public static int Shape_Sujian_Paper = 0x7f100174;
        public static int Text_Sujian = 0x7f1001fe;
        public static int Text_Sujian_Body = 0x7f1001ff;
        public static int Text_Sujian_Caption = 0x7f100200;
        public static int Text_Sujian_Notes = 0x7f100201;
        public static int Text_Sujian_Section = 0x7f100202;
        public static int Text_Sujian_Title = 0x7f100203;
        public static int Widget_Sujian_Export = 0x7f1005f1;
        public static int Widget_Sujian_Export_Tonal = 0x7f1005f2;
        public static int Widget_Sujian_Label = 0x7f1005f3;
        public static int Widget_Sujian_Loading = 0x7f1005f4;
        public static int Widget_Sujian_Overline = 0x7f1005f5;
        public static int Widget_Sujian_Radio = 0x7f1005f6;
        public static int Widget_Sujian_Segment = 0x7f1005f7;
        public static int Widget_Sujian_SegmentRow = 0x7f1005f9;
        public static int Widget_Sujian_Segment_Choice = 0x7f1005f8;
        public static int Widget_Sujian_Supporting = 0x7f1005fa;
        public static int Widget_Sujian_Update = 0x7f1005fb;
        public static int Widget_Sujian_Update_Text = 0x7f1005fc;

        private style() {
        }
    }
}
