package dorterex.cinemagraph.photoinmotion.animation.livephotovideo.activityMaze;

import android.app.Activity;

public class MazeEditActivity extends Activity {
}
