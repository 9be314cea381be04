/*
 * Keeps the order of positioned marker layers on a mapsforge Layers list. items is the wanted
 * order and shownItems mirrors what was last added to layers. Add, remove, sort and select calls
 * edit items, and refreshLayers applies them by re-adding every layer in order when the two lists
 * differ, or only requests a redraw when they match.
 */
package selrilix.android.sparpionierbase.map.marker;

import selrilix.android.sparpionierbase.map.marker.item.PositionedLayer;
import selrilix.android.sparpionierbase.map.marker.item.SelectableMarker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.Layers;

public class OverlayManager {
    /**
     * Sorts north before south: for latitudes 52.5 and 48.1, signum(48.1 - 52.5) = -1 puts 52.5
     * first, so southern markers come later in the layer list.
     */
    private final static Comparator<PositionedLayer> LATITUDE_ORDER = new Comparator<PositionedLayer>() {
        @Override
        public int compare(PositionedLayer lhs, PositionedLayer rhs) {
            if (lhs.getPosition().latitude == rhs.getPosition().latitude) return 0;

            return (int) Math.signum(rhs.getPosition().latitude - lhs.getPosition().latitude);
        }
    };

    private final List<PositionedLayer> items = new ArrayList<>();
    private final List<PositionedLayer> shownItems = new ArrayList<>();
    private final Layers layers;

    public OverlayManager(Layers layers) {
        this.layers = layers;
    }

    /**
     * Duplicates, as judged by equals, are ignored.
     */
    public void addItem(PositionedLayer item) {
        if (!items.contains(item)) items.add(item);
    }

    /**
     * Removal only touches items; the layers follow on the next refreshLayers.
     */
    public void removeItem(PositionedLayer item) {
        items.remove(item);
    }

    public void removeItems(Collection<? extends PositionedLayer> items) {
        this.items.removeAll(items);
    }

    public void clearItems() {
        items.clear();
    }

    public void selectItem(SelectableMarker selectedItem) {
        if (!items.contains(selectedItem)) return;

        clearSelection();
        selectedItem.setSelected(true);

        // The selected marker moves to the end of items, shownItems and layers at once, so it is
        // last without waiting for refreshLayers, and a later orderChanged check does not count
        // this move as a change.
        items.remove(selectedItem);
        items.add(selectedItem);

        shownItems.remove(selectedItem);
        shownItems.add(selectedItem);

        // It is removed before being added so that layers holds it only once.
        layers.remove(selectedItem);
        layers.add(selectedItem);
    }

    public void clearSelection() {
        for (PositionedLayer item : items) {
            if (!(item instanceof SelectableMarker)) continue;

            SelectableMarker selectable = (SelectableMarker) item;
            if (!selectable.isSelected()) continue;

            selectable.setSelected(false);
            item.requestRedraw();
        }
    }

    /**
     * Only reorders items; refreshLayers has to run for the map layers to follow.
     */
    public void sortByLatitude() {
        Collections.sort(items, LATITUDE_ORDER);
    }

    public void refreshLayers() {
        if (orderChanged()) {
            for(Layer layer : shownItems) layers.remove(layer);
            for(Layer layer : items) layers.add(layer);

            shownItems.clear();
            shownItems.addAll(items);
        } else {
            for(Layer layer : shownItems) {
                layer.requestRedraw();
            }
        }
    }

    /**
     * Compares by identity, position by position; any difference in size or order triggers a full
     * re-add.
     */
    private boolean orderChanged() {
        if (items.size() != shownItems.size()) return true;

        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) != shownItems.get(i)) {
                return true;
            }
        }

        return false;
    }
}
