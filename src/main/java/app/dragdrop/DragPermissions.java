/*
 * Requests drag-and-drop permissions for a drop event and wraps the platform object. Callers get
 * null on API levels below 24 or when the platform returns no permissions.
 */
package app.dragdrop;

import android.app.Activity;
import android.os.Build;
import android.view.DragAndDropPermissions;
import android.view.DragEvent;

public final class DragPermissions {
    private Object permissions;

    private DragPermissions(Object param) {
        this.permissions = param;
    }

    public static DragPermissions request(Activity param, DragEvent event) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            DragAndDropPermissions permissions = param.requestDragAndDropPermissions(event);
            if (permissions != null) {
                return new DragPermissions(permissions);
            }
        }
        return null;
    }
}
