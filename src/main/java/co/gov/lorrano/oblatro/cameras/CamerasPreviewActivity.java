/*
 * Builds a two-column grid of camera entries from CameraAdapter in code and makes it the whole
 * content view. A tap starts CamerasActivity with the tapped grid position as the cameraIndex
 * extra, so the pager opens on that camera.
 */
package co.gov.lorrano.oblatro.cameras;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import co.gov.lorrano.oblatro.map.CameraAdapter;

/**
 * Grid of camera previews; a tap opens the camera pager on that camera.
 */
public class CamerasPreviewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GridView grid = new GridView(this);
        grid.setNumColumns(2);
        grid.setAdapter(new CameraAdapter(this));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(CamerasPreviewActivity.this, CamerasActivity.class);
                // The key must be the same string CamerasActivity reads; position 0 is the first
                // entry of the grid.
                intent.putExtra("co.gov.lorrano.oblatro.cameraIndex", position);
                startActivity(intent);
            }
        });
        setContentView(grid);
    }
}
