package com.google.android.gms.maps;

public final class R
{
  private R()
  {
  }

  public static final class attr
  {
    public static final int ambientEnabled = 2130903087;
    public static final int backgroundColor = 2130903106;
    public static final int cameraBearing = 2130903173;
    public static final int cameraMaxZoomPreference = 2130903174;
    public static final int cameraMinZoomPreference = 2130903175;
    public static final int cameraTargetLat = 2130903176;
    public static final int cameraTargetLng = 2130903177;
    public static final int cameraTilt = 2130903178;
    public static final int cameraZoom = 2130903179;
    public static final int latLngBoundsNorthEastLatitude = 2130903600;
    public static final int latLngBoundsNorthEastLongitude = 2130903601;
    public static final int latLngBoundsSouthWestLatitude = 2130903602;
    public static final int latLngBoundsSouthWestLongitude = 2130903603;
    public static final int liteMode = 2130903698;
    public static final int mapId = 2130903703;
    public static final int mapType = 2130903704;
    public static final int uiCompass = 2130904139;
    public static final int uiMapToolbar = 2130904140;
    public static final int uiRotateGestures = 2130904141;
    public static final int uiScrollGestures = 2130904142;
    public static final int uiScrollGesturesDuringRotateOrZoom = 2130904143;
    public static final int uiTiltGestures = 2130904144;
    public static final int uiZoomControls = 2130904145;
    public static final int uiZoomGestures = 2130904146;
    public static final int useViewLifecycle = 2130904150;
    public static final int zOrderOnTop = 2130904181;

    private attr()
    {
    }
  }

  public static final class id
  {
    public static final int hybrid = 2131231000;
    public static final int none = 2131231181;
    public static final int normal = 2131231182;
    public static final int satellite = 2131231261;
    public static final int terrain = 2131231351;

    private id()
    {
    }
  }

  public static final class styleable
  {
    public static final int[] MapAttrs = { 2130903087, 2130903106, 2130903173, 2130903174, 2130903175, 2130903176, 2130903177, 2130903178, 2130903179, 2130903600, 2130903601, 2130903602, 2130903603, 2130903698, 2130903703, 2130903704, 2130904139, 2130904140, 2130904141, 2130904142, 2130904143, 2130904144, 2130904145, 2130904146, 2130904150, 2130904181 };
    public static final int MapAttrs_ambientEnabled = 0;
    public static final int MapAttrs_backgroundColor = 1;
    public static final int MapAttrs_cameraBearing = 2;
    public static final int MapAttrs_cameraMaxZoomPreference = 3;
    public static final int MapAttrs_cameraMinZoomPreference = 4;
    public static final int MapAttrs_cameraTargetLat = 5;
    public static final int MapAttrs_cameraTargetLng = 6;
    public static final int MapAttrs_cameraTilt = 7;
    public static final int MapAttrs_cameraZoom = 8;
    public static final int MapAttrs_latLngBoundsNorthEastLatitude = 9;
    public static final int MapAttrs_latLngBoundsNorthEastLongitude = 10;
    public static final int MapAttrs_latLngBoundsSouthWestLatitude = 11;
    public static final int MapAttrs_latLngBoundsSouthWestLongitude = 12;
    public static final int MapAttrs_liteMode = 13;
    public static final int MapAttrs_mapId = 14;
    public static final int MapAttrs_mapType = 15;
    public static final int MapAttrs_uiCompass = 16;
    public static final int MapAttrs_uiMapToolbar = 17;
    public static final int MapAttrs_uiRotateGestures = 18;
    public static final int MapAttrs_uiScrollGestures = 19;
    public static final int MapAttrs_uiScrollGesturesDuringRotateOrZoom = 20;
    public static final int MapAttrs_uiTiltGestures = 21;
    public static final int MapAttrs_uiZoomControls = 22;
    public static final int MapAttrs_uiZoomGestures = 23;
    public static final int MapAttrs_useViewLifecycle = 24;
    public static final int MapAttrs_zOrderOnTop = 25;

    private styleable()
    {
    }
  }
}
