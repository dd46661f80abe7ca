/*
 * Deletes one venue's layer cache, the folder layers/<venueId> under the app's files directory,
 * through FileUtils.deleteRecursive.
 */
package io.pellatro.mapwizesdk.api;

import android.content.Context;

import java.io.File;

class LayerCacheCleaner {

    static void clearLayerCache(Context context, String venueId) {
        String layerFolderPath = context.getFilesDir() + "/layers/" + venueId;
        File layerFolder = new File(layerFolderPath);
        FileUtils.deleteRecursive(layerFolder);
    }

}
