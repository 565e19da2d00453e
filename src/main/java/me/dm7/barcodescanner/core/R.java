package me.dm7.barcodescanner.core;

public final class R {
    public R() {
    }

    public static final class color {
        public static final int viewfinder_border;
        public static final int viewfinder_laser;
        public static final int viewfinder_mask;

        static {
            viewfinder_border = 2131492972;
            viewfinder_laser = 2131492974;
            viewfinder_mask = 2131492975;
        }

        public color() {
        }
    }

    public static final class id {
        public static final int camera_preview = 2131558697;
        public static final int view_finder_view = 2131558698;

        public id() {
        }
    }

    public static final class integer {
        public static final int viewfinder_border_length;
        public static final int viewfinder_border_width;

        static {
            viewfinder_border_length = 2131296256;
            viewfinder_border_width = 2131296257;
        }

        public integer() {
        }
    }

    public static final class layout {
        public static final int merge_camera_preview_view_finder = 2130968647;

        public layout() {
        }
    }
}
