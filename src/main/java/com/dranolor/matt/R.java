package com.dranolor.matt;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class array {
        public static final int network_errors=0x7f080000;
        public static final int server_errors=0x7f080001;
        public static final int skill_about=0x7f080013;
        public static final int skill_calculate=0x7f080016;
        public static final int skill_call=0x7f080010;
        public static final int skill_checkin=0x7f080017;
        public static final int skill_find=0x7f08000f;
        public static final int skill_items_about=0x7f080008;
        public static final int skill_items_calculate=0x7f08000b;
        public static final int skill_items_call=0x7f080005;
        public static final int skill_items_checkin=0x7f08000c;
        public static final int skill_items_find=0x7f080004;
        public static final int skill_items_looknice=0x7f08000d;
        public static final int skill_items_organize=0x7f080009;
        public static final int skill_items_send=0x7f080006;
        public static final int skill_items_talk=0x7f080003;
        public static final int skill_items_translate=0x7f08000a;
        public static final int skill_items_update=0x7f080007;
        public static final int skill_organize=0x7f080014;
        public static final int skill_send=0x7f080011;
        public static final int skill_talk=0x7f08000e;
        public static final int skill_titles=0x7f080002;
        public static final int skill_translate=0x7f080015;
        public static final int skill_update=0x7f080012;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int settings_item=0x7f050004;
        public static final int settings_item_light=0x7f050005;
        public static final int solid_blue=0x7f050001;
        public static final int solid_green=0x7f050002;
        public static final int solid_red=0x7f050000;
        public static final int solid_yellow=0x7f050003;
    }
    public static final class dimen {
        public static final int answer_text_size=0x7f060000;
        public static final int avatar_height=0x7f060007;
        public static final int bottom_button_width=0x7f060002;
        public static final int bottom_say_button_width=0x7f060003;
        public static final int image_gallery_size_x=0x7f060008;
        public static final int image_gallery_size_y=0x7f060009;
        public static final int mini_browser_width_land=0x7f060004;
        public static final int question_text_size=0x7f060001;
        public static final int setting_text_size_normal=0x7f060005;
        public static final int setting_text_size_small=0x7f060006;
    }
    public static final class drawable {
        public static final int arrow=0x7f020000;
        public static final int arrow_closed=0x7f020001;
        public static final int arrow_opened=0x7f020002;
        public static final int back3_land=0x7f020003;
        public static final int back3_land_th=0x7f020004;
        public static final int back3_port=0x7f020005;
        public static final int background_bottom=0x7f020006;
        public static final int bg_widget=0x7f020007;
        public static final int blue=0x7f02004d;
        public static final int btn_fullscreen=0x7f020008;
        public static final int btn_fullscreen_pressed=0x7f020009;
        public static final int btn_hide=0x7f02000a;
        public static final int btn_hide_pressed=0x7f02000b;
        public static final int btn_sendbot=0x7f02000c;
        public static final int btn_show=0x7f02000d;
        public static final int btn_show_pressed=0x7f02000e;
        public static final int btn_voice_normal=0x7f02000f;
        public static final int btn_voice_pressed=0x7f020010;
        public static final int btn_voice_select=0x7f020011;
        public static final int button_full_mini_browser=0x7f020012;
        public static final int button_hide_mini_browser=0x7f020013;
        public static final int button_settings=0x7f020014;
        public static final int button_settings_inverse=0x7f020015;
        public static final int button_settings_light=0x7f020016;
        public static final int button_show_mini_browser=0x7f020017;
        public static final int button_voice=0x7f020018;
        public static final int chat_bot_balloon=0x7f020019;
        public static final int chat_bot_dot=0x7f02001a;
        public static final int chat_user_balloon=0x7f02001b;
        public static final int chat_user_dot=0x7f02001c;
        public static final int divider=0x7f02001d;
        public static final int edit_user_back=0x7f02001e;
        public static final int green=0x7f02004e;
        public static final int icon=0x7f02001f;
        public static final int icon_appearance=0x7f020020;
        public static final int icon_calculate=0x7f020021;
        public static final int icon_call=0x7f020022;
        public static final int icon_chkin=0x7f020023;
        public static final int icon_find=0x7f020024;
        public static final int icon_info=0x7f020025;
        public static final int icon_mic=0x7f020026;
        public static final int icon_microphone_1=0x7f020027;
        public static final int icon_microphone_2=0x7f020028;
        public static final int icon_organize=0x7f020029;
        public static final int icon_send=0x7f02002a;
        public static final int icon_share=0x7f02002b;
        public static final int icon_speaktous=0x7f02002c;
        public static final int icon_talk=0x7f02002d;
        public static final int icon_tellabout=0x7f02002e;
        public static final int icon_translate=0x7f02002f;
        public static final int icon_update=0x7f020030;
        public static final int icon_voice=0x7f020031;
        public static final int list_title=0x7f020032;
        public static final int m1_blink=0x7f020033;
        public static final int m1_happy=0x7f020034;
        public static final int m1_neutral=0x7f020035;
        public static final int m1_sad=0x7f020036;
        public static final int m1_surprised=0x7f020037;
        public static final int m1_wink=0x7f020038;
        public static final int menu_mute=0x7f020039;
        public static final int menu_nomute=0x7f02003a;
        public static final int menu_settings=0x7f02003b;
        public static final int menu_skills=0x7f02003c;
        public static final int progress=0x7f02003d;
        public static final int red=0x7f02004c;
        public static final int screen_background_black=0x7f020050;
        public static final int settings_bg=0x7f02003e;
        public static final int splash=0x7f02003f;
        public static final int splash_bg=0x7f020040;
        public static final int splash_footer=0x7f020041;
        public static final int splash_header=0x7f020042;
        public static final int thinking=0x7f020043;
        public static final int thinking_1=0x7f020044;
        public static final int thinking_2=0x7f020045;
        public static final int thinking_3=0x7f020046;
        public static final int tip1=0x7f020047;
        public static final int tip2=0x7f020048;
        public static final int tip3=0x7f020049;
        public static final int tip4=0x7f02004a;
        public static final int tip5=0x7f02004b;
        public static final int translucent_background=0x7f020051;
        public static final int transparent_background=0x7f020052;
        public static final int yellow=0x7f02004f;
    }
    public static final class id {
        public static final int answer_container=0x7f0c000a;
        public static final int avatar=0x7f0c0004;
        public static final int avatart_browser=0x7f0c0012;
        public static final int back_title=0x7f0c0001;
        public static final int btn_sayit=0x7f0c0007;
        public static final int btn_sendit=0x7f0c0008;
        public static final int click_skill_item=0x7f0c0022;
        public static final int container_avatar=0x7f0c0013;
        public static final int container_bottom=0x7f0c0005;
        public static final int container_gallery=0x7f0c0015;
        public static final int container_mini_browser_only=0x7f0c0016;
        public static final int container_mini_browser_with_buttons=0x7f0c0014;
        public static final int edit_question=0x7f0c0006;
        public static final int full_mini_browser=0x7f0c0019;
        public static final int gallery=0x7f0c000f;
        public static final int gallery_avatar=0x7f0c0003;
        public static final int gallery_background=0x7f0c0002;
        public static final int hide_mini_browser=0x7f0c0017;
        public static final int im_background=0x7f0c0010;
        public static final int im_progress=0x7f0c002d;
        public static final int list_about=0x7f0c0020;
        public static final int list_arrow=0x7f0c001d;
        public static final int list_comment=0x7f0c001f;
        public static final int list_icon=0x7f0c001c;
        public static final int list_speaktous=0x7f0c001b;
        public static final int list_topic=0x7f0c001e;
        public static final int mi_setting=0x7f0c0032;
        public static final int mi_share=0x7f0c0033;
        public static final int mi_speech=0x7f0c0034;
        public static final int progress_animation=0x7f0c0031;
        public static final int question_container=0x7f0c000d;
        public static final int root=0x7f0c0011;
        public static final int root_appearance=0x7f0c0000;
        public static final int root_full_browser=0x7f0c0009;
        public static final int root_settings=0x7f0c001a;
        public static final int root_skill_subitem=0x7f0c0026;
        public static final int root_skills=0x7f0c002b;
        public static final int show_mini_browser=0x7f0c0018;
        public static final int skill_item=0x7f0c0021;
        public static final int skill_item_arrow=0x7f0c0024;
        public static final int skill_item_icon=0x7f0c0023;
        public static final int skill_item_topic=0x7f0c0025;
        public static final int skill_subitem_arrow=0x7f0c0028;
        public static final int skill_subitem_click=0x7f0c0027;
        public static final int skill_subitem_topic=0x7f0c0029;
        public static final int skills_scrolview=0x7f0c002a;
        public static final int splash_header=0x7f0c002c;
        public static final int tv_answer=0x7f0c000b;
        public static final int tv_prev_question=0x7f0c000e;
        public static final int user_dot=0x7f0c000c;
        public static final int widget_btn_sayit=0x7f0c002f;
        public static final int widget_icon=0x7f0c002e;
        public static final int widget_textview=0x7f0c0030;
    }
    public static final class integer {
        public static final int lines_in_edit=0x7f070000;
        public static final int lines_in_prev_q=0x7f070001;
    }
    public static final class layout {
        public static final int appearance=0x7f030000;
        public static final int avatar_layout=0x7f030001;
        public static final int bottom_layout=0x7f030002;
        public static final int full_browser=0x7f030003;
        public static final int gallery_item=0x7f030004;
        public static final int gallery_layout=0x7f030005;
        public static final int main_land=0x7f030006;
        public static final int main_port=0x7f030007;
        public static final int mini_browser=0x7f030008;
        public static final int settings=0x7f030009;
        public static final int skill_item=0x7f03000a;
        public static final int skill_subitem=0x7f03000b;
        public static final int skills=0x7f03000c;
        public static final int splash=0x7f03000d;
        public static final int thinking_land=0x7f03000e;
        public static final int thinking_port=0x7f03000f;
        public static final int widget=0x7f030010;
    }
    public static final class menu {
        public static final int root=0x7f0b0000;
    }
    public static final class string {
        public static final int app_name=0x7f090001;
        public static final int dlg_title_share=0x7f090002;
        public static final int setting_comment_about=0x7f090009;
        public static final int setting_comment_appearance=0x7f090005;
        public static final int setting_comment_speak=0x7f090007;
        public static final int setting_comment_voice=0x7f09000b;
        public static final int setting_title=0x7f090003;
        public static final int setting_title_about=0x7f090008;
        public static final int setting_title_appearance=0x7f090004;
        public static final int setting_title_speak=0x7f090006;
        public static final int setting_title_voice=0x7f09000a;
        public static final int skills_title=0x7f090000;
    }
    public static final class style {
        public static final int Theme_DoNotDim=0x7f0a0000;
        public static final int Theme_NoBackNoTitle=0x7f0a0001;
    }
    public static final class styleable {
        /** Gallery attributes
           These attributes can be applied to any Gallery, or
        	its enclosing layout.
           <p>Includes the following attribute(s):</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <thead>
           <tr><th>Attribute</th><th>Description</th></tr>
           </thead>
           <tr><td><code>{@link #GalleryTheme_android_galleryItemBackground com.dranolor.matt:android_galleryItemBackground}</code></td><td>Background drawable to use for gallery items.</td></tr>
           </table>
           @see #GalleryTheme_android_galleryItemBackground
         */
        public static final int[] GalleryTheme = {
            0x0101004c
        };
        /**
          <p>This symbol is the offset where the {@link android.R.attr#galleryItemBackground}
          attribute's value can be found in the {@link #GalleryTheme} array.


          <p>Attribute name:
          <code>android:galleryItemBackground</code>
          </p>
        */
        public static final int GalleryTheme_android_galleryItemBackground = 0;
    }
    public static final class xml {
        public static final int dranolor_widget_provider=0x7f040000;
    }
}
