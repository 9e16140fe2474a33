package cc.ixveria.wallpaper;

public final class R {
  private R() {}

  public static final class color {
    public static int bg = 2131034145;
    public static int brand = 2131034146;
    public static int gold = 2131034218;
    public static int ic_launcher_background = 2131034221;
    public static int line = 2131034222;
    public static int panel = 2131034879;
    public static int panel2 = 2131034880;
    public static int text1 = 2131034901;
    public static int text2 = 2131034902;

    private color() {}
  }

  public static final class drawable {
    public static int bg_bottom_scrim = 2131165306;
    public static int bg_btn_register = 2131165307;
    public static int bg_cap = 2131165308;
    public static int bg_card12 = 2131165309;
    public static int bg_dot = 2131165310;
    public static int bg_round_btn = 2131165311;
    public static int bg_scrim = 2131165312;
    public static int bg_search = 2131165313;
    public static int bg_tip = 2131165314;
    public static int bg_top_scrim = 2131165315;
    public static int ic_back = 2131165351;
    public static int ic_both = 2131165352;
    public static int ic_crown = 2131165361;
    public static int ic_download = 2131165362;
    public static int ic_grid = 2131165363;
    public static int ic_heart = 2131165364;
    public static int ic_home = 2131165365;
    public static int ic_launcher_bg = 2131165367;
    public static int ic_launcher_foreground = 2131165368;
    public static int ic_live = 2131165369;
    public static int ic_lock = 2131165370;
    public static int ic_person = 2131165378;
    public static int ic_person_outline = 2131165379;
    public static int ic_phone = 2131165380;
    public static int ic_play = 2131165381;
    public static int ic_star = 2131165383;

    private drawable() {}
  }

  public static final class id {
    public static int acct = 2131230768;
    public static int acctDot = 2131230769;
    public static int acctIcon = 2131230770;
    public static int back = 2131230806;
    public static int badge_video = 2131230807;
    public static int banner_dots = 2131230808;
    public static int banner_pager = 2131230809;
    public static int bottom_bar = 2131230816;
    public static int btn_both = 2131230818;
    public static int btn_fav = 2131230819;
    public static int btn_home = 2131230820;
    public static int btn_live = 2131230821;
    public static int btn_lock = 2131230822;
    public static int btn_save = 2131230823;
    public static int cats = 2131230826;
    public static int dlg_err = 2131230876;
    public static int dlg_pass = 2131230877;
    public static int dlg_reg = 2131230878;
    public static int dlg_user = 2131230879;
    public static int error = 2131230899;
    public static int fav_icon = 2131230905;
    public static int fav_label = 2131230906;
    public static int featured = 2131230907;
    public static int featured_title = 2131230908;
    public static int grid = 2131230929;
    public static int loading = 2131230965;
    public static int preview = 2131231073;
    public static int root = 2131231085;
    public static int search = 2131231098;
    public static int state = 2131231138;
    public static int sub_row = 2131231143;
    public static int subs = 2131231146;
    public static int thumb = 2131231177;
    public static int tip = 2131231179;
    public static int title = 2131231180;
    public static int top_bar = 2131231186;
    public static int video = 2131231204;

    private id() {}
  }

  public static final class layout {
    public static int activity_detail = 2131427356;
    public static int activity_home = 2131427357;
    public static int activity_main = 2131427358;
    public static int dialog_login = 2131427375;
    public static int item_wall = 2131427378;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131558400;

    private mipmap() {}
  }

  public static final class string {
    public static int acct_login = 2131689499;
    public static int acct_reg_link = 2131689500;
    public static int act_both = 2131689501;
    public static int act_home = 2131689502;
    public static int act_live = 2131689503;
    public static int act_lock = 2131689504;
    public static int adjust_hint = 2131689505;
    public static int all_walls = 2131689506;
    public static int app_name = 2131689508;
    public static int busy_apply = 2131689516;
    public static int busy_gate = 2131689517;
    public static int busy_live = 2131689518;
    public static int busy_live_swap = 2131689519;
    public static int busy_save = 2131689520;
    public static int busy_save_video = 2131689521;
    public static int done_both = 2131689551;
    public static int done_home = 2131689552;
    public static int done_live = 2131689553;
    public static int done_live_swap = 2131689554;
    public static int done_lock = 2131689555;
    public static int done_save = 2131689556;
    public static int done_save_video = 2131689557;
    public static int downloading = 2131689558;
    public static int empty_fav = 2131689559;
    public static int empty_search = 2131689560;
    public static int fav = 2131689566;
    public static int fav_off = 2131689567;
    public static int fav_on = 2131689568;
    public static int fav_tab = 2131689569;
    public static int live_already = 2131689573;
    public static int live_not_applied = 2131689574;
    public static int live_wallpaper_desc = 2131689575;
    public static int load_fail = 2131689576;
    public static int loading = 2131689577;
    public static int login_btn = 2131689578;
    public static int login_ok = 2131689579;
    public static int login_pass_hint = 2131689580;
    public static int login_sync_fav = 2131689581;
    public static int login_title = 2131689582;
    public static int login_user_hint = 2131689583;
    public static int need_login = 2131689684;
    public static int policy_privacy = 2131690240;
    public static int policy_privacy_title = 2131690241;
    public static int policy_terms = 2131690242;
    public static int policy_terms_title = 2131690243;
    public static int save = 2131689690;
    public static int search_hint = 2131689691;
    public static int set_both = 2131689696;
    public static int set_home = 2131689697;
    public static int set_lock = 2131689698;
    public static int video_hint = 2131689702;
    public static int wall_setting = 2131689703;

    private string() {}
  }

  public static final class style {
    public static int ActBtnV = 2131755008;
    public static int ActIcon = 2131755009;
    public static int ActLabel = 2131755010;
    public static int Theme_IxveriaWall = 2131755639;

    private style() {}
  }

  public static final class xml {
    public static int video_wallpaper = 2131886080;

    private xml() {}
  }
}
