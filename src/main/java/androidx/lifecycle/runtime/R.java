package androidx.lifecycle.runtime;

public final class R {
    private R() {}

    public static final class id {
        private id() {}

        /** ViewTree tag holding the view's LifecycleOwner. */
        public static final int view_tree_lifecycle_owner = 2131296435;
    }
}
