package org.solmerex.yakboodae;

public final class R {
    public static final class array {
        public static final int domains=0x7f050001;
        public static final int providers=0x7f050002;
        public static final int variables=0x7f050000;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
        public static final int icon=0x7f020001;
        public static final int logo_medard=0x7f020002;
    }
    public static final class id {
        public static final int areaSpinner=0x7f0a000d;
        public static final int dateView=0x7f0a0004;
        public static final int imageLayout=0x7f0a0002;
        public static final int linearLayout1=0x7f0a0005;
        public static final int linearLayout2=0x7f0a000c;
        public static final int linearLayout3=0x7f0a0003;
        public static final int linearLayout4=0x7f0a0007;
        public static final int mainLayout=0x7f0a0001;
        public static final int menu_display_about=0x7f0a0011;
        public static final int menu_display_flymet=0x7f0a0010;
        public static final int menu_display_medard=0x7f0a000f;
        public static final int nextButton=0x7f0a000a;
        public static final int playButton=0x7f0a0009;
        public static final int prevButton=0x7f0a0008;
        public static final int providerSpinner=0x7f0a000b;
        public static final int scrollView1=0x7f0a0000;
        public static final int seekBar1=0x7f0a0006;
        public static final int variableSpinner=0x7f0a000e;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class menu {
        public static final int menu=0x7f070000;
    }
    public static final class string {
        public static final int about=0x7f060007;
        public static final int app_name=0x7f060001;
        public static final int choose_dom=0x7f060005;
        public static final int choose_prov=0x7f060006;
        public static final int choose_var=0x7f060004;
        public static final int description=0x7f060008;
        public static final int hello=0x7f060000;
        public static final int initial=0x7f060002;
        public static final int initializing=0x7f060003;
    }
    public static final class style {
        public static final int small=0x7f080000;
    }
}
