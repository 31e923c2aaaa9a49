package com.elvorio.wsy;

public final class Manifest {

    public static final class permission {
        /**
         * Permission guarding the Getui push service intents.
         */
        public static final String cuiduyouxuan = "getui.permission.GetuiService.com.elvorio.cuiduyouxuan";
    }
}
