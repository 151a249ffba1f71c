package com.evtatro.onsiteapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
  private R() {}

  public static final class string {
    private string() {}
    
    public static int app_name = 2131296257;
    public static int back = 2131296258;
    public static int ble_bluetooth_disabled = 2131296259;
    public static int ble_connected = 2131296260;
    public static int ble_connecting = 2131296261;
    public static int ble_current_wifi = 2131296262;
    public static int ble_disconnect = 2131296263;
    public static int ble_disconnecting = 2131296264;
    public static int ble_network_title = 2131296265;
    public static int ble_scan_title = 2131296266;
    public static int ble_scanning = 2131296267;
    public static int ble_settings_title = 2131296268;
    public static int ble_start_scan = 2131296269;
    public static int ble_stop_scan = 2131296270;
    public static int ble_switch_to_lte = 2131296271;
    public static int ble_unknown_device = 2131296272;
    public static int ble_wifi_config_title = 2131296273;
    public static int ble_wifi_connect = 2131296274;
    public static int ble_wifi_delete = 2131296275;
    public static int ble_wifi_password = 2131296276;
    public static int ble_wifi_reconnect = 2131296277;
    public static int ble_wifi_reconnect_description = 2131296278;
    public static int ble_wifi_reconnect_title = 2131296279;
    public static int ble_wifi_ssid = 2131296280;
    public static int error_generic = 2131296293;
    public static int error_network = 2131296294;
    public static int loading = 2131296297;
    public static int retry = 2131296359;
  }
  
  public static final class drawable {
    private drawable() {}
    
    public static int bootsplash_logo = 2130968576;
    public static int ic_launcher = 2130968583;
    public static int ic_launcher_foreground = 2130968584;
    public static int ic_launcher_round = 2130968585;
    public static int splash_icon = 2130968599;
  }
  
  public static final class color {
    private color() {}
    
    public static int background_dark = 2130837506;
    public static int background_light = 2130837507;
    public static int black = 2130837508;
    public static int error_500 = 2130837511;
    public static int ic_launcher_background = 2130837512;
    public static int info_500 = 2130837513;
    public static int primary_100 = 2130837516;
    public static int primary_200 = 2130837517;
    public static int primary_300 = 2130837518;
    public static int primary_400 = 2130837519;
    public static int primary_50 = 2130837520;
    public static int primary_500 = 2130837521;
    public static int primary_600 = 2130837522;
    public static int primary_700 = 2130837523;
    public static int primary_800 = 2130837524;
    public static int primary_900 = 2130837525;
    public static int primary_950 = 2130837526;
    public static int secondary_100 = 2130837527;
    public static int secondary_200 = 2130837528;
    public static int secondary_300 = 2130837529;
    public static int secondary_400 = 2130837530;
    public static int secondary_50 = 2130837531;
    public static int secondary_500 = 2130837532;
    public static int secondary_600 = 2130837533;
    public static int secondary_700 = 2130837534;
    public static int secondary_800 = 2130837535;
    public static int secondary_900 = 2130837536;
    public static int secondary_950 = 2130837537;
    public static int success_500 = 2130837538;
    public static int warning_500 = 2130837541;
    public static int white = 2130837542;
  }
  
  public static final class xml {
    private xml() {}
    
    public static int backup_rules = 2131492864;
    public static int data_extraction_rules = 2131492865;
  }
  
  public static final class style {
    private style() {}
    
    public static int Theme_Pitagoras = 2131361802;
  }
  
  public static final class mipmap {
    private mipmap() {}
    
    public static int ic_launcher = 2131230720;
    public static int ic_launcher_foreground = 2131230721;
    public static int ic_launcher_round = 2131230722;
  }
}
