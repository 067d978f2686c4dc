/*
 * Starts the app's two paths. One picks an image through the system content picker, and the result
 * opens the editor with the image's URI. The other opens the list of saved videos. Each path sets
 * the static isFromMain flag first, to record which path was taken.
 */
package dorterex.cinemagraph.photoinmotion.animation.livephotovideo.activityMaze;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import dorterex.cinemagraph.photoinmotion.animation.livephotovideo.R;

/** The start screen: pick a photo to edit, or open the saved videos. */
public class MazeMainActivity extends Activity {
    /** True when the player was reached by editing a photo from here, false through My videos. */
    public static boolean isFromMain = false;

    /**
     * Request code matched in onActivityResult to recognise the picker's result.
     */
    static final int pickPhotoRequest = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.maze_main);
        findViewById(R.id.btnPickPhoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
                // Any image MIME type is accepted.
                pick.setType("image/*");
                startActivityForResult(pick, pickPhotoRequest);
            }
        });
        findViewById(R.id.btnMyVideos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isFromMain = false;
                startActivity(new Intent(MazeMainActivity.this, MazeMyVideoActivity.class));
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a completed pick that carries a URI opens the editor; a cancelled pick leaves this
        // screen as it is.
        if (requestCode == pickPhotoRequest && resultCode == RESULT_OK && data != null && data.getData() != null) {
            isFromMain = true;
            // The URI travels as the intent's data, which the editor takes as the sign to start a
            // new project.
            startActivity(new Intent(this, MazeEditActivity.class).setData(data.getData()));
        }
    }
}
