package com.selvalio.ulive;

public  class UBuild {

    public static final String VERSION = "1.4.6-rc1";

    public static final boolean DEBUG = false;

    public static final String NAME  = "ULive";
}
