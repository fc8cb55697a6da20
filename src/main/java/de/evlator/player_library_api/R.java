package de.evlator.player_library_api;

public final class R
{
  private R()
  {
  }

  public static final class attr
  {
    private attr()
    {
    }

    public static final int ad_marker_color = 2130903079;
    public static final int ad_marker_width = 2130903080;
    public static final int auto_show = 2130903110;
    public static final int bar_height = 2130903138;
    public static final int buffered_color = 2130903177;
    public static final int controller_layout_id = 2130903369;
    public static final int default_artwork = 2130903412;
    public static final int fastforward_increment = 2130903512;
    public static final int hide_on_touch = 2130903582;
    public static final int pitDynamicBackgroundAware = 2130903925;
    public static final int pitDynamicTintAware = 2130903926;
    public static final int pit_thumb = 2130903945;
    public static final int played_ad_marker_color = 2130903952;
    public static final int played_color = 2130903953;
    public static final int player_layout_id = 2130903954;
    public static final int repeat_toggle_modes = 2130903988;
    public static final int resize_mode = 2130903989;
    public static final int rewind_increment = 2130903991;
    public static final int scrubber_color = 2130904001;
    public static final int scrubber_disabled_size = 2130904002;
    public static final int scrubber_dragged_size = 2130904003;
    public static final int scrubber_enabled_size = 2130904005;
    public static final int show_timeout = 2130904039;
    public static final int surface_type = 2130904105;
    public static final int touch_target_height = 2130904261;
    public static final int unplayed_color = 2130904284;
    public static final int use_artwork = 2130904290;
    public static final int use_controller = 2130904291;
  }

  public static final class id
  {
    private id()
    {
    }

    public static final int fill = 2131230958;
    public static final int fit = 2131230962;
    public static final int fixed_height = 2131230969;
    public static final int fixed_width = 2131230970;
    public static final int none = 2131231120;
    public static final int pit_artwork = 2131231145;
    public static final int pit_audio_control = 2131231146;
    public static final int pit_button_retry = 2131231147;
    public static final int pit_close_player = 2131231148;
    public static final int pit_content_frame = 2131231149;
    public static final int pit_controller = 2131231150;
    public static final int pit_current_position = 2131231151;
    public static final int pit_curtain = 2131231152;
    public static final int pit_divider_time = 2131231153;
    public static final int pit_duration = 2131231154;
    public static final int pit_fast_forward = 2131231155;
    public static final int pit_overlay = 2131231157;
    public static final int pit_pause = 2131231158;
    public static final int pit_play = 2131231159;
    public static final int pit_player_state_progress = 2131231160;
    public static final int pit_player_view = 2131231161;
    public static final int pit_progress = 2131231162;
    public static final int pit_rewind = 2131231163;
    public static final int pit_root = 2131231164;
    public static final int pit_root_layout = 2131231165;
    public static final int pit_shutter = 2131231166;
    public static final int pit_subTitle_control = 2131231167;
    public static final int pit_subtitles = 2131231168;
    public static final int surface_view = 2131231272;
    public static final int texture_view = 2131231311;
  }

  public static final class string
  {
    private string()
    {
    }

    public static final int pit_media_scheme = 2131755231;
    public static final int pit_user_agent = 2131755260;
  }

  public static final class styleable
  {
    private styleable()
    {
    }

    public static final int PitDynamicColoringView_pitDynamicBackgroundAware = 0;
    public static final int PitDynamicColoringView_pitDynamicTintAware = 1;
    public static final int PitExoPlayerView_auto_show = 0;
    public static final int PitExoPlayerView_controller_layout_id = 1;
    public static final int PitExoPlayerView_default_artwork = 2;
    public static final int PitExoPlayerView_fastforward_increment = 3;
    public static final int PitExoPlayerView_hide_on_touch = 4;
    public static final int PitExoPlayerView_player_layout_id = 5;
    public static final int PitExoPlayerView_resize_mode = 6;
    public static final int PitExoPlayerView_rewind_increment = 7;
    public static final int PitExoPlayerView_show_timeout = 8;
    public static final int PitExoPlayerView_surface_type = 9;
    public static final int PitExoPlayerView_use_artwork = 10;
    public static final int PitExoPlayerView_use_controller = 11;
    public static final int PitPlaybackControlView_controller_layout_id = 0;
    public static final int PitPlaybackControlView_fastforward_increment = 1;
    public static final int PitPlaybackControlView_repeat_toggle_modes = 2;
    public static final int PitPlaybackControlView_rewind_increment = 3;
    public static final int PitPlaybackControlView_show_timeout = 4;
    public static final int PitTimeBar_ad_marker_color = 0;
    public static final int PitTimeBar_ad_marker_width = 1;
    public static final int PitTimeBar_bar_height = 2;
    public static final int PitTimeBar_buffered_color = 3;
    public static final int PitTimeBar_pit_thumb = 4;
    public static final int PitTimeBar_played_ad_marker_color = 5;
    public static final int PitTimeBar_played_color = 6;
    public static final int PitTimeBar_scrubber_color = 7;
    public static final int PitTimeBar_scrubber_disabled_size = 8;
    public static final int PitTimeBar_scrubber_dragged_size = 9;
    public static final int PitTimeBar_scrubber_enabled_size = 10;
    public static final int PitTimeBar_touch_target_height = 11;
    public static final int PitTimeBar_unplayed_color = 12;
    public static final int[] PitDynamicColoringView = { 2130903925, 2130903926 };
    public static final int[] PitExoPlayerView;
    public static final int[] PitPlaybackControlView;
    public static final int[] PitTimeBar;

    static
    {
      PitExoPlayerView = new int[] { 2130903110, 2130903369, 2130903412, 2130903512, 2130903582, 2130903954, 2130903989, 2130903991, 2130904039, 2130904105, 2130904290, 2130904291 };

      PitPlaybackControlView = new int[] { 2130903369, 2130903512, 2130903988, 2130903991, 2130904039 };

      PitTimeBar = new int[] { 2130903079, 2130903080, 2130903138, 2130903177, 2130903945, 2130903952, 2130903953, 2130904001, 2130904002, 2130904003, 2130904005, 2130904261, 2130904284 };
    }
  }
}
