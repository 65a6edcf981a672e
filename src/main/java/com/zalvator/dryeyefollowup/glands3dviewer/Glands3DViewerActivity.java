/*
 * Shows a 3D gland model read from an STL file and lets the user rotate and zoom it with four
 * buttons. The file is named by the "SBMFileName" intent extra and read from app-private storage.
 * onCreate wires the views and listeners. onStart builds a surface view from the model kept in
 * ModelSingletonClass, then reloads the STL file, which replaces that view again when the read
 * succeeds. When the intent also carries a data URI, ModelLoadTask parses that stream on a
 * background thread and hands the result to setCurrentModel on the UI thread.
 */
package com.zalvator.dryeyefollowup.glands3dviewer;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContentResolverCompat;

import com.zalvator.dryeyefollowup.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Glands3DViewerActivity
        extends AppCompatActivity
{
    private String fileName;
    private TextView titleTextView;
    private TextView descriptionTextView;
    private ModelSingletonClass modelSingletonClass;
    private ImageButton buttonRotation1;
    private ImageButton buttonRotation2;
    private ImageButton buttonZoomIn;
    private ImageButton buttonZoomOut;

    private ScrollView mainScrollLayout;
    private ViewGroup containerView;
    private ConstraintLayout backLayout;

    private ProgressBar progressBar;
    private ModelSurfaceView modelView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_3d_viewer);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {                          //check if activity has action bar set
            actionBar.setTitle(getResources().getString(R.string.glands_3d_title));    //display the title
            actionBar.setDisplayHomeAsUpEnabled(true);    //show the up button on action bar
        }
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            fileName = extras.getString("SBMFileName");
        }
        // finish only schedules the activity to close, so the view setup below still runs for a
        // missing or empty file name.
        if ((fileName == null) || (fileName.isEmpty()))
        {
            finish();
        }


        buttonRotation1 = findViewById(R.id.buttonRotation1);
        buttonRotation2 = findViewById(R.id.buttonRotation2);
        buttonZoomIn = findViewById(R.id.buttonZoomIn);
        buttonZoomOut = findViewById(R.id.buttonZoomOut);
        // Each listener checks modelView because the surface view is created in onStart, not here.
        // Rotation steps are -10 and +10 on the second axis. requestRender asks the view to draw
        // the changed state.
        buttonRotation1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            if (modelView != null) {
                modelView.renderer.applyRotation(0, -10, 0);
                modelView.requestRender();
            }
            }
        });
        buttonRotation2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (modelView != null) {
                    modelView.renderer.applyRotation(0, 10, 0);
                    modelView.requestRender();
                }
            }
        });
        // The zoom buttons pass 1.1 and 0.9 as the third argument to translate.
        buttonZoomIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (modelView != null) {
                    modelView.renderer.translate(0,0,1.1f);
                    modelView.requestRender();
                }
            }
        });
        buttonZoomOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (modelView != null) {
                    modelView.renderer.translate(0,0,.9f);
                    modelView.requestRender();
                }
            }
        });
        titleTextView=findViewById(R.id.title_textview);
        descriptionTextView=findViewById(R.id.explain_textview);

        titleTextView.setText(getResources().getString(R.string.exam_title_meibography));
        descriptionTextView.setText(getResources().getString(R.string.exam_explain_meibography));
        modelSingletonClass = ModelSingletonClass.getInstance();

        mainScrollLayout = findViewById(R.id.scroll_layout_main);
        containerView = findViewById(R.id.container_view);
        backLayout = findViewById(R.id.main_back_layout);
        // Keep the 3D view following the scrolled content, 80dp below the top
        mainScrollLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // The container's top is set to the scroll offset minus 80dp in pixels. With
                // density 2.0 and scrollY 100, top = -100 + 160 = 60. Returning false leaves the
                // touch to the ScrollView so it still scrolls.
                containerView.setTop((mainScrollLayout.getScrollY() * -1) + (int)(80.0 * Resources.getSystem().getDisplayMetrics().density));
                return false;
            }
        });
        // The scroll-change listener exists only from API 23. Older devices rely on the touch
        // listener above, which fires only while a finger is down.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            mainScrollLayout.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View view, int x, int y, int oldX, int oldY) {
                    containerView.setTop((mainScrollLayout.getScrollY() * -1) + (int)(80.0 * Resources.getSystem().getDisplayMetrics().density));
                }
            });
        }
        progressBar = findViewById(R.id.model_progress_bar);
        progressBar.setVisibility(View.GONE);
        // Loading only when savedInstanceState is null keeps a recreated activity, for example
        // after rotation, from starting a second load of the same URI.
        if (getIntent().getData() != null && savedInstanceState == null) {
            beginLoadModel(getIntent().getData());
        }

    }
    @Override
    protected void onStart()
    {
        super.onStart();
        // onStart runs each time the activity returns to the foreground, so the view is rebuilt
        // and the file re-read every time. If the file loads, setCurrentModel replaces the
        // "GLANDS" title with the model's own title.
        createNewModelView(modelSingletonClass.getCurrentModel());
        setTitle("GLANDS");
        loadGlandsModel();
        }
    @Override
    public boolean onSupportNavigateUp()
    {
        onBackPressed();
        return true;
    }
    /**
     * The finally block closes the stream even when StlModel throws. An IOException is only
     * printed, which leaves the view that onStart built from the singleton's model.
     */
    private void loadGlandsModel()
    {
        try
        {

            File file = new File(getApplicationContext().getFilesDir(), fileName);
            InputStream glandsInput = new FileInputStream(file);
            try
            {
                setCurrentModel(new StlModel(glandsInput));
            }
            finally
            {
                glandsInput.close();
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

    }


    @Override
    protected void onPause()
    {
        super.onPause();
        // Pause and resume are forwarded to the surface view only when one exists.
        if (modelView != null) {
            modelView.onPause();
        }
    }

    @Override
    protected void onResume()
    {

        super.onResume();

        if (modelView != null) {
            modelView.onResume();
        }
    }
    /**
     * The progress bar stays visible until setCurrentModel runs or the task returns null.
     */
    private void beginLoadModel(Uri uri) {
        progressBar.setVisibility(View.VISIBLE);
        new ModelLoadTask().execute(uri);
    }
    private class ModelLoadTask extends AsyncTask<Uri, Integer, Model> {
        /**
         * Any exception, or a null stream from the resolver, makes the task return null, and
         * onPostExecute then just hides the progress bar. The stream is passed to
         * Util.closeSilently on every path.
         */
        @Override protected Model doInBackground(Uri... params) {
            InputStream inputStream = null;
            try {
                final Uri uri = params[0];
                ContentResolver resolver = getApplicationContext().getContentResolver();
                inputStream = resolver.openInputStream(uri);
                if (inputStream != null) {
                    Model model = new StlModel(inputStream);
                    String filename = getFileName(resolver, uri);
                    if (filename != null) {
                        model.setTitle(filename);
                    }
                    return model;
                } else {
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                Util.closeSilently(inputStream);
            }
        }

        private String getFileName(ContentResolver resolver, Uri uri) {
            if ("content".equals(uri.getScheme())) {
                Cursor cursor = ContentResolverCompat.query(resolver, uri, new String[] {
                                OpenableColumns.DISPLAY_NAME
                        },
                        null, null, null, null);
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            return cursor.getString(0);
                        }
                    } finally {
                        cursor.close();
                    }
                }
            }
            return uri.getLastPathSegment();
        }

        @Override protected void onProgressUpdate(Integer... params) {}
        @Override protected void onPostExecute(Model model) {
            // The activity may be destroyed while the background load runs, so no views are
            // touched in that case.
            if (isDestroyed()) {
                return;
            }
            if (model != null) {
                setCurrentModel(model);
            } else {
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    private void createNewModelView(Model currentModel) {
        // Removing the old view first keeps a single model view in the container.
        if (modelView != null) {
            containerView.removeView(modelView);
        }
        // Storing the model in the singleton lets onStart rebuild the view from it later.
        ModelSingletonClass.getInstance().setCurrentModel(currentModel);
        modelView = new ModelSurfaceView(Glands3DViewerActivity.this, currentModel);
        // Index 0 makes the surface view the container's first child, so its other children draw
        // above it.
        containerView.addView(modelView, 0);

    }
    /**
     * Rebuilds the view around the new model, shows the model's title and hides the progress bar.
     */
    private void setCurrentModel(Model model) {
        createNewModelView(model);
        setTitle(model.getTitle());
        progressBar.setVisibility(View.GONE);
    }
}
