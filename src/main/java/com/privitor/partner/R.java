package com.privitor.partner;

/** Application wide resources.
 * 
 */
public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int ir_base_blue=0x7f040006;
        public static final int ir_base_gray=0x7f040016;
        public static final int ir_base_green=0x7f04000f;
        public static final int ir_base_purple=0x7f040014;
        public static final int ir_base_red=0x7f040000;
        public static final int ir_black_blue=0x7f040009;
        public static final int ir_black_red=0x7f040005;
        public static final int ir_bright_blue=0x7f040007;
        public static final int ir_bright_green=0x7f040012;
        public static final int ir_dark_black=0x7f04000e;
        public static final int ir_dark_blue=0x7f040008;
        public static final int ir_dark_gray=0x7f04001a;
        public static final int ir_dark_red=0x7f040003;
        public static final int ir_darker_red=0x7f040004;
        public static final int ir_heavier_gray=0x7f040019;
        public static final int ir_heavy_gray=0x7f040018;
        public static final int ir_heavy_green=0x7f040011;
        public static final int ir_heavy_purple=0x7f040015;
        public static final int ir_light_gray=0x7f040017;
        public static final int ir_light_green=0x7f040010;
        public static final int ir_light_purple=0x7f040013;
        public static final int ir_light_red=0x7f040002;
        public static final int ir_milk_white=0x7f04000c;
        public static final int ir_pure_black=0x7f04000d;
        public static final int ir_pure_white=0x7f04000b;
        public static final int ir_shadow_gray=0x7f04001b;
        public static final int ir_white_blue=0x7f04000a;
        public static final int ir_white_red=0x7f040001;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f05000f;
        public static final int avatar_size_median=0x7f050005;
        public static final int avatar_size_small=0x7f050004;
        public static final int avatar_wrapper_width_median=0x7f050006;
        public static final int btn_padding=0x7f05000d;
        public static final int btn_padding_lg=0x7f05000e;
        public static final int font_size_median=0x7f050000;
        public static final int font_size_small=0x7f050001;
        public static final int font_size_tiny=0x7f050002;
        public static final int font_size_trivial=0x7f050003;
        public static final int icon_size_small=0x7f050007;
        public static final int icon_size_tiny=0x7f050008;
        public static final int icon_size_tiny_with_padding=0x7f050009;
        public static final int icon_text_padding=0x7f05000a;
        public static final int menu_padding_lr=0x7f05000b;
        public static final int menu_padding_tb=0x7f05000c;
    }
    public static final class drawable {
        public static final int ajax_loader=0x7f020000;
        public static final int appicon=0x7f020001;
        public static final int default_avatar=0x7f020002;
        public static final int green=0x7f020003;
        public static final int icon_list_add=0x7f020004;
        public static final int icon_list_fav=0x7f020005;
        public static final int icon_list_global=0x7f020006;
        public static final int icon_list_my=0x7f020007;
        public static final int icon_menu=0x7f020008;
        public static final int icon_menu_black=0x7f020009;
        public static final int icon_search=0x7f02000a;
        public static final int icon_search_black=0x7f02000b;
        public static final int icon_share=0x7f02000c;
        public static final int loginbg=0x7f02000d;
        public static final int notebook_texture=0x7f02000e;
        public static final int share_weixin_session=0x7f02000f;
        public static final int share_weixin_timeline=0x7f020010;
    }
    public static final class id {
        public static final int agreement=0x7f08000f;
        public static final int agreement_text=0x7f080016;
        public static final int agreement_zone=0x7f080015;
        public static final int all_list_more=0x7f080039;
        public static final int all_story_list=0x7f080038;
        public static final int all_story_list_wrapper=0x7f080037;
        public static final int app_info=0x7f080001;
        public static final int append_box=0x7f080049;
        public static final int basic_info=0x7f08001c;
        public static final int brand=0x7f080011;
        public static final int btn_all_list=0x7f080034;
        public static final int btn_append=0x7f080045;
        public static final int btn_cancel=0x7f080044;
        public static final int btn_comment=0x7f080043;
        public static final int btn_email_verify=0x7f080022;
        public static final int btn_fav_list=0x7f080036;
        public static final int btn_my_list=0x7f080035;
        public static final int btn_password_confirm=0x7f08000d;
        public static final int btn_signin=0x7f080013;
        public static final int btn_signup=0x7f080014;
        public static final int btn_submit=0x7f080042;
        public static final int btn_username_confirm=0x7f08000a;
        public static final int comment_box=0x7f08004a;
        public static final int contact_us=0x7f080005;
        public static final int edit_password=0x7f080024;
        public static final int edit_password_again=0x7f080025;
        public static final int email_zone=0x7f080026;
        public static final int fav_list_more=0x7f08003c;
        public static final int fav_story_list=0x7f08003b;
        public static final int fav_story_list_wrapper=0x7f08003a;
        public static final int feedback=0x7f080003;
        public static final int feedback_text=0x7f080004;
        public static final int find_password=0x7f080010;
        public static final int footer=0x7f080012;
        public static final int header=0x7f080000;
        public static final int hint_password=0x7f08000e;
        public static final int hint_username=0x7f08000b;
        public static final int hint_verified=0x7f08001e;
        public static final int input_password=0x7f08000c;
        public static final int input_username=0x7f080009;
        public static final int loader=0x7f080007;
        public static final int loading_text=0x7f08004b;
        public static final int login_box=0x7f080008;
        public static final int menu=0x7f080006;
        public static final int menu_about=0x7f08004f;
        public static final int menu_profile=0x7f08004d;
        public static final int menu_signin=0x7f08004c;
        public static final int menu_signout=0x7f080050;
        public static final int menu_verify=0x7f08004e;
        public static final int menuicon=0x7f080055;
        public static final int my_list_more=0x7f080029;
        public static final int my_para_list=0x7f08002c;
        public static final int my_para_list_wrapper=0x7f08002a;
        public static final int my_para_more=0x7f08002d;
        public static final int my_para_scroll=0x7f08002b;
        public static final int my_story_list=0x7f080028;
        public static final int my_story_list_wrapper=0x7f080027;
        public static final int new_story_title=0x7f080018;
        public static final int num_favs=0x7f080020;
        public static final int num_paras=0x7f080021;
        public static final int num_stories=0x7f08001f;
        public static final int paragraph_list=0x7f080047;
        public static final int password_zone=0x7f080023;
        public static final int privateStory=0x7f08001b;
        public static final int publicStory=0x7f08001a;
        public static final int read_more=0x7f080048;
        public static final int search_keyword=0x7f080030;
        public static final int search_list_more=0x7f080033;
        public static final int search_story_list=0x7f080032;
        public static final int search_story_list_wrapper=0x7f080031;
        public static final int searchzone=0x7f08002f;
        public static final int share_weixin_session=0x7f080051;
        public static final int share_weixin_timeline=0x7f080052;
        public static final int sharebox=0x7f08002e;
        public static final int slogan=0x7f080053;
        public static final int splash=0x7f08003d;
        public static final int story_list=0x7f080046;
        public static final int story_privacy=0x7f080019;
        public static final int story_title=0x7f08003f;
        public static final int storyinfo=0x7f080017;
        public static final int switch_ascending=0x7f080040;
        public static final int title=0x7f080056;
        public static final int title_bar=0x7f08003e;
        public static final int title_bar_shadow=0x7f080041;
        public static final int topbar=0x7f080054;
        public static final int use_guide=0x7f080002;
        public static final int username=0x7f08001d;
    }
    public static final class layout {
        public static final int activity_about=0x7f030000;
        public static final int activity_login=0x7f030001;
        public static final int activity_new_story=0x7f030002;
        public static final int activity_profile=0x7f030003;
        public static final int activity_search=0x7f030004;
        public static final int activity_story_list=0x7f030005;
        public static final int activity_story_timeline=0x7f030006;
        public static final int ele_comment_item=0x7f030007;
        public static final int ele_comment_list=0x7f030008;
        public static final int ele_new_story_hint=0x7f030009;
        public static final int ele_number_notifier=0x7f03000a;
        public static final int ele_story_my_item=0x7f03000b;
        public static final int ele_story_paragraph=0x7f03000c;
        public static final int ele_story_paragraph_my=0x7f03000d;
        public static final int ele_story_summary=0x7f03000e;
        public static final int ele_story_summary_my=0x7f03000f;
        public static final int layout_loading=0x7f030010;
        public static final int layout_menu=0x7f030011;
        public static final int layout_sharebox=0x7f030012;
        public static final int layout_splash=0x7f030013;
        public static final int layout_topbar=0x7f030014;
        public static final int z_bg_danger_pressed=0x7f030015;
        public static final int z_bg_danger_pressed_rnd=0x7f030016;
        public static final int z_bg_danger_regular=0x7f030017;
        public static final int z_bg_danger_regular_rnd=0x7f030018;
        public static final int z_bg_default_regular=0x7f030019;
        public static final int z_border_bottom_dashed_blue=0x7f03001a;
        public static final int z_border_round=0x7f03001b;
        public static final int z_circle_fill_blue=0x7f03001c;
        public static final int z_circle_fill_white=0x7f03001d;
        public static final int z_pattern_green=0x7f03001e;
        public static final int z_pattern_notebook=0x7f03001f;
        public static final int z_round_fill_blue=0x7f030020;
        public static final int z_round_fill_red=0x7f030021;
        public static final int z_round_fill_white=0x7f030022;
        public static final int z_round_fill_white_transparent=0x7f030023;
    }
    public static final class string {
        public static final int OK=0x7f060001;
        public static final int app_name=0x7f060000;
        public static final int append=0x7f060004;
        public static final int cancel=0x7f060003;
        public static final int collect=0x7f060005;
        public static final int submit=0x7f060002;
        public static final int undo_collect=0x7f060006;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f070000;
        public static final int AppTheme=0x7f070001;
    }
}
