package com.jallalix.moreon;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 2131230721;

        private string() {}
    }

    public static final class xml {
        public static int network_security_config = 2131427328;

        private xml() {}
    }

    public static final class style {
        public static int Theme_MoreOn = 2131296266;

        private style() {}
    }
}
