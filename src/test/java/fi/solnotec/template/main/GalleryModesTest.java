/*
 * Walks one activity of the template configuration through its four gallery layouts in turn:
 * pager, horizontal list, vertical list and grid. In each layout it taps an item and checks that
 * the player opens with just that item selected. The AppDriver helpers start the app, switch
 * fragment sets, advance time and wait for conditions. assertPlaying reads the shared Gallery's
 * selection after each tap. The titles and thumbnails helpers read the item views a layout built.
 */
package fi.solnotec.template.main;

import static fi.solnotec.template.main.AppDriver.current;
import static fi.solnotec.template.main.AppDriver.idle;
import static fi.solnotec.template.main.AppDriver.show;
import static fi.solnotec.template.main.AppDriver.start;
import static fi.solnotec.template.main.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import fi.solnotec.spot.R;
import fi.solnotec.template.main.MainActivity.FragmentSets;
import fi.solnotec.template.model.Gallery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The four galleries of the template configuration show the items; a tap plays the item. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc999")
public class GalleryModesTest {

    @Test
    public void eachGalleryShowsTheItemsAndATapOpensThePlayer() throws Exception {
        MainActivity activity = start();
        Gallery gallery = MyApplication.getInstance().getGallery();
        // The gallery fills asynchronously, so all three items must be there before any layout is
        // checked.
        waitFor(() -> gallery.count() == 3);
        idle(4000);
        // Items play only once the playback control (the stand-in answers "free") allows it.
        waitFor(() -> activity.mCurrentMode == PlaybackControl.PlayControlMode.FREE);
        List<String> titles = Arrays.asList("Photo 1", "Photo 2", "Video 3");

        // Pager: swipe to the second page and tap it.
        assertEquals(FragmentSets.GALLERY_PAGER, current(activity));
        ViewPager pager = (ViewPager) activity.findViewById(R.id.gallery_pager);
        assertEquals(3, pager.getAdapter().getCount());
        pager.setCurrentItem(1);
        idle(1000);
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The pager keeps neighbouring pages as children in no set order, so the page is found
            // by its tag being the same item object; if none matches, nothing is clicked and
            // assertPlaying fails.
            if (pager.getChildAt(i).getTag() == gallery.get(1)) {
                assertEquals("Photo 2", ((TextView) pager.getChildAt(i).findViewById(R.id.gallery_item_title_text)).getText());
                pager.getChildAt(i).performClick();
            }
        }
        assertPlaying(activity, gallery, 1);

        // Horizontal and vertical lists: one view per item.
        show(activity, FragmentSets.GALLERY_SCROLLER);
        ViewGroup row = (ViewGroup) activity.findViewById(R.id.gallery_scroller_content);
        assertEquals(titles, titles(row, R.id.gallery_horizontal_scroller_title_text));
        // Child order follows item order, so child 2 is the third item, Video 3.
        row.getChildAt(2).performClick();
        assertPlaying(activity, gallery, 2);

        show(activity, FragmentSets.GALLERY_SCROLLER_VERTICAL);
        ViewGroup column = (ViewGroup) activity.findViewById(R.id.gallery_vertical_scroller_content);
        assertEquals(titles, titles(column, R.id.gallery_vertical_scroller_title_text));
        column.getChildAt(0).performClick();
        assertPlaying(activity, gallery, 0);

        // Grid: a cell per item, each showing its thumbnail; a tap on a cell selects its item.
        show(activity, FragmentSets.GALLERY_GRID);
        GridView grid = (GridView) activity.findViewById(R.id.gallery_gridview);
        // One child per item is expected: all three cells are laid out at once.
        assertEquals(3, grid.getChildCount());
        // Thumbnails load after the cells are built; a cell counts only once its image view holds
        // a BitmapDrawable.
        waitFor(() -> thumbnails(grid) == 3);
        grid.performItemClick(grid.getChildAt(2), 2, grid.getItemIdAtPosition(2));
        assertPlaying(activity, gallery, 2);
    }

    private static void assertPlaying(MainActivity activity, Gallery gallery, int index) {
        idle(1000);
        assertEquals(FragmentSets.PLAYER, current(activity));
        // A size of one after several taps shows that each tap replaces the selection rather than
        // adding to it.
        assertEquals(1, gallery.getSelected().size());
        // assertSame checks identity, so the selection must be the gallery's own item object, not
        // an equal copy.
        assertSame(gallery.get(index), gallery.getSelected().get(0));
    }

    private static int thumbnails(GridView grid) {
        int shown = 0;
        for (int i = 0; i < grid.getChildCount(); i++) {
            ImageView thumbnail = (ImageView) grid.getChildAt(i).findViewById(R.id.image_content_view_image);
            shown += thumbnail.getDrawable() instanceof BitmapDrawable ? 1 : 0;
        }
        return shown;
    }

    /**
     * Returns each child's title text in child order; every child must contain a view with
     * titleId.
     */
    private static List<String> titles(ViewGroup items, int titleId) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < items.getChildCount(); i++) {
            titles.add(((TextView) items.getChildAt(i).findViewById(titleId)).getText().toString());
        }
        return titles;
    }
}
