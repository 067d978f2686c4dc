/*
 * Backs the grid of saved videos with a list it shares with the owning MazeMyVideoActivity. Each
 * cell sends taps and delete presses back to that activity, along with the video's path and the
 * cell's position.
 */
package dorterex.cinemagraph.photoinmotion.animation.livephotovideo.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import dorterex.cinemagraph.photoinmotion.animation.livephotovideo.R;
import dorterex.cinemagraph.photoinmotion.animation.livephotovideo.activityMaze.MazeMyVideoActivity;

/** The My videos grid: a cell shows a video's thumbnail and name; a tap plays it. */
public class VideoAdapter extends BaseAdapter {
    private final MazeMyVideoActivity activity;
    private final List<VideoItem> items;

    public VideoAdapter(MazeMyVideoActivity activity, List<VideoItem> items) {
        this.activity = activity;
        this.items = items;
    }

    /**
     * Removes the item from the shared list itself. Later items move down one position, so their
     * ids, which are positions, change too.
     */
    public void removeAt(int position) {
        items.remove(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public VideoItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, not a key that stays with the video.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled cell is reused as it is. Its text, thumbnail and both listeners are set again
        // below, so none keeps the previous item's values.
        View cell = convertView != null ? convertView
                : activity.getLayoutInflater().inflate(R.layout.maze_video_item, parent, false);
        // item and position are final so the listeners below capture this cell's values.
        final VideoItem item = items.get(position);
        ((TextView) cell.findViewById(R.id.tvName)).setText(item.getName());
        // The activity's image loader makes the thumbnail from the video file itself.
        ImageLoader.getInstance().displayImage("file://" + item.getPath(), (ImageView) cell.findViewById(R.id.ivThumb));
        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playVideo(item.getPath(), position);
            }
        });
        cell.findViewById(R.id.btnDeleteVideo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.confirmDelete(item.getPath(), position);
            }
        });
        return cell;
    }
}
