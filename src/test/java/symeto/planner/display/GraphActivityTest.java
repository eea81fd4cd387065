package symeto.planner.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPath.Point;

import symeto.planner.R;

/** The editor's Gantt chart ('G') and dependency graph ('D'), drawn on a canvas that notes the calls. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)  // where paths note their points, on any machine
public class GraphActivityTest {

    @Test
    public void ganttDrawsTheComputedProject() throws Exception {
        GraphActivity activity = Editor.pick(Editor.open(), 'G', GraphActivity.class).get();
        GanttView2 gantt = (GanttView2) child(activity, R.id.frame_graph);
        float day = 8 * gantt.widthUnity * gantt.hZoom;  // day 0 is Sunday, Dec 31, 2023
        float row = gantt.getHeight() / 5f;  // 4 items and a spare row
        Recorder canvas = draw(gantt);
        List<Integer> offDays = new ArrayList<>();
        List<String> bars = new ArrayList<>();
        for (Drawn r : canvas.rects) {
            if (r.color == Color.LTGRAY) offDays.add(Math.round(r.box.left / day));
            else if (r.color != 0xFFF0FFF0)  // not the background
                bars.add(color(r.color) + (int) (r.box.bottom / row) + ":" + Math.round(r.box.left / day) + "-" + Math.round((r.box.right + 1) / day));
        }
        // Mondays to Thursdays are worked, but the holiday of Wednesday Jan 10 (day 10)
        assertEquals(Arrays.asList(0, 5, 6, 7, 10, 12, 13, 14, 19), offDays);
        // Phase A (ancillary group: blue) runs from day 8 to day 17 between its two end blocks;
        // Design and Build (critical tasks: red) Jan 8-9 and Jan 15-16
        assertEquals(Arrays.asList("blue0:8-8", "blue0:8-17", "blue0:17-17", "red1:8-10", "red2:15-17"), bars);
        List<String> diamonds = new ArrayList<>();
        for (Drawn d : canvas.paths.subList(0, 3))
            diamonds.add(color(d.color) + (int) (d.points.get(0).getY() / row) + ":" + Math.round(d.points.get(0).getX() / day));
        // the group's two ends and the Release event (essential: green) on Jan 8
        assertEquals(Arrays.asList("blue0:8", "blue0:17", "green3:8"), diamonds);
        // the link from Design to Build: a line from Build's begin to Design's end, where its arrowhead is
        Drawn link = canvas.paths.get(3);
        assertEquals(0xFF555555, link.color);
        assertEquals(new Point(15 * day, 2.5f * row, Point.Type.MOVE_TO), link.points.get(0));
        Point tip = new Point(10 * day, 1.5f * row, Point.Type.LINE_TO);
        assertEquals(Arrays.asList(tip, tip), Arrays.asList(link.points.get(3), link.points.get(5)));

        List<String> names = new ArrayList<>();
        for (Drawn name : draw(child(activity, R.id.frame_names)).texts)
            names.add(name.text + ":" + color(name.color) + (int) (name.box.top / row));
        assertEquals(Arrays.asList("Phase A:black0", " » Design:red1", " » Build:red2", "Release:black3"), names);
        Recorder header = draw(child(activity, R.id.frame_cal));
        assertEquals(Arrays.asList("Dec 31", "Jan 7", "Jan 14"), texts(header));
        assertEquals(Math.round(7 * day), header.texts.get(1).box.left, 0);
    }

    @Test
    public void dependencyGraphPutsEachItemOneStepFurther() throws Exception {
        GraphActivity activity = Editor.pick(Editor.open(), 'D', GraphActivity.class).get();
        DependencesView graph = (DependencesView) child(activity, R.id.frame_graph);
        assertTrue(((CheckBox) activity.findViewById(R.id.check1)).isChecked());  // vertical zoom, unlike the Gantt
        Recorder canvas = draw(graph);
        assertEquals(Arrays.asList("Phase A", "Design", "Build", "Release"), texts(canvas));
        List<RectF> bars = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        for (Drawn r : canvas.rects) {
            if (!r.stroke) bars.add(r.box);
            colors.add(r.color);
        }
        float vStep = graph.getHeight() / 5f, hStep = bars.get(1).left - bars.get(0).left;
        for (int i = 0; i < 4; i++) {
            RectF bar = bars.get(i);
            assertEquals(bars.get(0).left + i * hStep, bar.left, 0.01);
            assertEquals(i * vStep + vStep / 8, bar.top, 0.5);
            assertEquals(bars.get(0).width(), bar.width(), 0.01);
            assertTrue(bar.contains(canvas.texts.get(i).box.left, canvas.texts.get(i).box.top - 1));
        }
        // the ancillary group's bar (blue) and its border around its members' rows and columns
        int blue = Color.rgb(80, 150, 255), pink = Color.rgb(255, 150, 150), green = Color.rgb(49, 255, 107);
        assertEquals(Arrays.asList(blue, Color.BLUE, pink, pink, green), colors);
        RectF group = bars.get(0);
        assertEquals(new RectF(group.left, group.top, group.right + 2 * hStep, group.bottom + 2 * vStep), canvas.rects.get(1).box);
        // one link, finish to begin (red): from the left of Build's bar up to the bottom of Design's
        assertEquals(1, canvas.paths.size());
        assertEquals(Color.RED, canvas.paths.get(0).color);
        List<Point> link = canvas.paths.get(0).points;
        assertEquals(bars.get(2).left, link.get(0).getX(), 0.01);
        assertTrue(link.get(0).getY() > bars.get(2).top && link.get(0).getY() < bars.get(2).bottom);
        Point tip = link.get(link.size() - 1);
        assertEquals(bars.get(1).bottom, tip.getY(), 0.01);
        assertTrue(tip.getX() > bars.get(1).left && tip.getX() < bars.get(2).left);
    }

    @Test
    public void zoomButtonsAndCheckBoxScaleWithinBoundsAndSurviveRotation() throws Exception {
        ActivityController<GraphActivity> controller = Editor.pick(Editor.open(), 'G', GraphActivity.class);
        GanttView2 gantt = (GanttView2) child(controller.get(), R.id.frame_graph);
        // by default the 20 days shown fit the 224 px beside the names: 224 / 8 / 20
        assertZooms(gantt, 1.4f, 1f, 224);
        zoom(controller.get(), true, 1);
        assertZooms(gantt, 1.68f, 1f, 269);  // vertical zoom is off for the Gantt
        controller.get().findViewById(R.id.check1).performClick();
        zoom(controller.get(), true, 10);
        assertZooms(gantt, 4f, 4f, 640);
        assertEquals(3, (int) (draw(child(controller.get(), R.id.frame_names)).texts.get(3).box.top / (gantt.getHeight() / 5f)));
        controller.recreate();
        Editor.idle();
        gantt = (GanttView2) child(controller.get(), R.id.frame_graph);
        assertTrue(((CheckBox) controller.get().findViewById(R.id.check1)).isChecked());
        assertZooms(gantt, 4f, 4f, 640);
        controller.get().findViewById(R.id.check1).performClick();
        zoom(controller.get(), false, 20);
        // at 2 px a day the chart shows 112 days to fill the width
        assertZooms(gantt, 0.25f, 4f, 224);
        assertFalse(((CheckBox) controller.get().findViewById(R.id.check1)).isChecked());
    }

    private static void zoom(Activity activity, boolean in, int times) {
        ViewGroup buttons = activity.findViewById(R.id.zoomControls1);
        for (int i = 0; i < times; i++) buttons.getChildAt(in ? 1 : 0).performClick();
        Editor.idle();
    }

    private static void assertZooms(GanttView2 gantt, float h, float v, int width) {
        assertEquals(h, gantt.hZoom, 1e-4);
        assertEquals(v, gantt.vZoom, 1e-4);
        assertEquals(width, gantt.getWidth());
        assertEquals(5 * Math.round(24 * gantt.widthUnity * v), gantt.getHeight());
    }

    private static View child(Activity activity, int frame) {
        return ((ViewGroup) activity.findViewById(frame)).getChildAt(0);
    }

    private static Recorder draw(View view) {
        Recorder canvas = new Recorder();
        view.draw(canvas);
        return canvas;
    }

    private static List<String> texts(Recorder canvas) {
        List<String> texts = new ArrayList<>();
        for (Drawn text : canvas.texts) texts.add(text.text);
        return texts;
    }

    private static String color(int color) {
        return color == Color.RED ? "red" : color == Color.GREEN ? "green" : color == Color.BLUE ? "blue"
                : color == Color.BLACK ? "black" : Integer.toHexString(color);
    }

    /** Notes what a view draws on it: rectangles, texts and paths, with their paint's color then. */
    private static final class Recorder extends Canvas {
        final List<Drawn> rects = new ArrayList<>(), texts = new ArrayList<>(), paths = new ArrayList<>();

        @Override
        public void drawRect(Rect r, Paint paint) {
            drawRect(new RectF(r), paint);
        }

        @Override
        public void drawRect(RectF r, Paint paint) {
            rects.add(new Drawn(paint, new RectF(r), null, null));
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(new Drawn(paint, new RectF(x, y, x, y), text.replace('\u00a0', ' '), null));
        }

        @Override
        public void drawPath(Path path, Paint paint) {  // the points of moveTo and lineTo calls
            paths.add(new Drawn(paint, null, null, new ArrayList<>(shadowOf(path).getPoints())));
        }
    }

    private static final class Drawn {
        final int color;
        final boolean stroke;
        final RectF box;
        final String text;
        final List<Point> points;

        Drawn(Paint paint, RectF box, String text, List<Point> points) {
            color = paint.getColor();
            stroke = paint.getStyle() == Paint.Style.STROKE;
            this.box = box;
            this.text = text;
            this.points = points;
        }
    }
}
