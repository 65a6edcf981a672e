package com.zalvator.dryeyefollowup

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.jjoe64.graphview.GraphView
import com.jjoe64.graphview.series.LineGraphSeries
import com.ortiz.touchview.TouchImageView
import com.zalvator.dryeyefollowup.glands3dviewer.Glands3DViewerActivity
import com.zalvator.dryeyefollowup.glands3dviewer.ModelSingletonClass
import com.zalvator.dryeyefollowup.glands3dviewer.ModelSurfaceView
import com.zalvator.dryeyefollowup.glands3dviewer.StlModel
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayInputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** The exams overview, the follow-up chart, the meibography picture, the 3D model. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExamsTest : AppTest() {

    private fun gauge(screen: ExamsListActivity, id: Int): Pair<String, Int> {
        val indicator = screen.findViewById<ExamsValueIndicator>(id)
        val bitmap = (indicator.findViewById<ImageView>(R.id.pointerImageView).drawable as BitmapDrawable).bitmap
        return Pair(indicator.findViewById<TextView>(R.id.valueTextView).text.toString(), bitmap.getPixel(bitmap.width / 2, bitmap.height - 20))
    }

    @Test
    fun theOverviewShowsEachExamPerEyeAndTheMeibographyFilesPresent() {
        register()
        waitUntil { appFile("eye1u.stl").exists() && appFile("eye2u.png").exists() }
        val exams = start(ExamsListActivity::class.java)
        val green = Color.parseColor("#43A047")
        assertEquals(Pair("9", green), gauge(exams, R.id.deq5DxTextView))
        assertEquals("0.22\nmm", gauge(exams, R.id.meniscusDxTextView).first)
        assertEquals("0.20\nmm", gauge(exams, R.id.meniscusSxTextView).first)
        assertEquals("65\nnm", gauge(exams, R.id.interferometryDxTextView).first)
        assertEquals("100+\nnm", gauge(exams, R.id.interferometrySxTextView).first)
        assertEquals("8\nsec", gauge(exams, R.id.nibutDxTextView).first)
        assertEquals("70\n%", gauge(exams, R.id.eyeBlinkSxTextView).first)

        assertTrue(exams.findViewById<Button>(R.id.meibographyUpperDxButton).isEnabled)
        assertTrue(exams.findViewById<Button>(R.id.meibographyUpperSxButton).isEnabled)
        assertFalse(exams.findViewById<Button>(R.id.meibographyLowerDxButton).isEnabled)
        assertEquals(android.view.View.GONE, exams.findViewById<TextView>(R.id.meibographyLowerTextView).visibility)

        click(exams.findViewById<Button>(R.id.meibographyUpperDxButton))
        val model = nextStarted()!!
        assertEquals(Glands3DViewerActivity::class.java.name, model.component!!.className)
        assertEquals("eye1u.stl", model.getStringExtra("SBMFileName"))
        click(exams.findViewById<Button>(R.id.meibographyUpperSxButton))
        assertEquals(MeibographyExamPictureViewerActivity::class.java.name, nextStarted()!!.component!!.className)
        click(exams.findViewById<Button>(R.id.meniscusButton))
        assertEquals(1013, nextStarted()!!.getIntExtra("SBMExamType", 0))
    }

    @Test
    fun anExamWithoutValueIsGrayAndAnUnknownPatientHasNoMeibography() {
        register()
        patientFile("input.json").writeText("""{"exams": [{"examType": "2006", "value": "0", "date": "1700000000", "eye": "1"}]}""")
        register()
        val exams = start(ExamsListActivity::class.java)
        assertEquals(Pair("", Color.parseColor("#9E9E9E")), gauge(exams, R.id.nibutDxTextView))
        assertEquals(android.view.View.GONE, exams.findViewById<android.view.View>(R.id.meibographyLinearLayout).visibility)
    }

    @Test
    fun theFollowUpChartHasOnePointADayPerEye() {
        register()
        val chart = start(ExamFollowUpActivity::class.java, Intent().putExtra("SBMExamType", 1013))
        assertEquals(app.getString(R.string.exam_title_meniscus), chart.findViewById<TextView>(R.id.titleTextView).text)
        val series = chart.findViewById<GraphView>(R.id.graph).series.map { it as LineGraphSeries<*> }
        assertEquals(listOf(app.getString(R.string.right_eye), app.getString(R.string.left_eye)), series.map { it.title })
        val right = series[0].getValues(0.0, Double.MAX_VALUE).asSequence().map { it.y }.toList()
        assertEquals(listOf(0.18, 0.22), right)
        assertEquals(listOf(0.20), series[1].getValues(0.0, Double.MAX_VALUE).asSequence().map { it.y }.toList())
    }

    @Test
    fun thePictureZoomsByHalfStepsWithinItsBounds() {
        register()
        waitUntil { appFile("eye2u.png").exists() }
        val viewer = start(MeibographyExamPictureViewerActivity::class.java, Intent().putExtra("SBMFileName", "eye2u.png"))
        val image = viewer.findViewById<TouchImageView>(R.id.glandsImage)
        assertEquals(240, (image.drawable as BitmapDrawable).bitmap.width)
        val zoomIn = viewer.findViewById<ImageButton>(R.id.buttonZoomIn)
        click(zoomIn)
        assertEquals(1.5f, image.currentZoom)
        repeat(5) { click(zoomIn) }
        assertEquals(3f, image.currentZoom)
        click(viewer.findViewById<ImageButton>(R.id.buttonZoomOut))
        assertEquals(2.5f, image.currentZoom)
        repeat(5) { click(viewer.findViewById<ImageButton>(R.id.buttonZoomOut)) }
        assertEquals(1f, image.currentZoom)
        // Without a file name the viewer closes.
        assertTrue(start(MeibographyExamPictureViewerActivity::class.java).isFinishing)
    }

    @Test
    fun theGlandsModelLoadsIntoTheViewAndTheButtonsTurnAndZoomIt() {
        register()
        waitUntil { appFile("eye1u.stl").exists() }
        val viewer = start(Glands3DViewerActivity::class.java, Intent().putExtra("SBMFileName", "eye1u.stl"))
        val model = ModelSingletonClass.getInstance().currentModel
        assertEquals(4, model.triangleCount)
        val view = viewer.findViewById<FrameLayout>(R.id.container_view).getChildAt(0) as ModelSurfaceView
        click(viewer.findViewById<ImageButton>(R.id.buttonRotation1))
        assertArrayEquals(floatArrayOf(0f, -10f, 0f), view.renderer.rotation, 0f)
        click(viewer.findViewById<ImageButton>(R.id.buttonRotation2))
        click(viewer.findViewById<ImageButton>(R.id.buttonRotation2))
        assertArrayEquals(floatArrayOf(0f, 10f, 0f), view.renderer.rotation, 0f)
        click(viewer.findViewById<ImageButton>(R.id.buttonZoomIn))
        assertEquals(1.1f, view.renderer.zoom, 1e-6f)
        click(viewer.findViewById<ImageButton>(R.id.buttonZoomOut))
        assertEquals(0.99f, view.renderer.zoom, 1e-6f)
    }

    @Test
    fun binaryStlFilesLoadAndBrokenOnesAreRefused() {
        val binary = ByteBuffer.allocate(84 + 2 * 50).order(ByteOrder.LITTLE_ENDIAN)
        binary.position(80)
        binary.putInt(2)
        for (t in 0 until 2) {
            binary.putFloat(0f).putFloat(0f).putFloat(0f)  // no normal: computed from the vertices
            floatArrayOf(0f, 0f, t.toFloat(), 2f, 0f, t.toFloat(), 0f, 4f, t.toFloat()).forEach { binary.putFloat(it) }
            binary.putShort(0)
        }
        val model = StlModel(ByteArrayInputStream(binary.array()))
        assertEquals(2, model.triangleCount)
        assertArrayEquals(floatArrayOf(1f, 2f, 0.5f), model.centre, 0f)
        assertEquals(4f, model.size)

        for (broken in listOf("solid nothing\nendsolid", "solid x\nfacet normal 0 0 1\n vertex 0 0 0\n vertex 1 0 0\nendsolid")) {
            try {
                StlModel(ByteArrayInputStream(broken.toByteArray()))
                throw AssertionError("accepted: $broken")
            } catch (expected: IOException) {
            }
        }
    }
}
