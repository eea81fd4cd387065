package symeto.planner.files;

import static org.junit.Assert.assertEquals;

import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import symeto.planner.R;
import symeto.planner.mspmpp.MppFixture;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void listShowsItsSections() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        write(new File(downloads, "ProjectPlanningReserved/public.mpp"));
        write(new File(RuntimeEnvironment.getApplication().getExternalFilesDir("ProjectPlanning"), "private.mpp"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        ListView list = main.findViewById(R.id.listView1);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView text = list.getAdapter().getView(i, null, list).findViewById(R.id.textView_text);
            rows.add(text.getText().toString());
        }
        // MS-Project sections start collapsed.
        assertEquals(Arrays.asList(main.getString(R.string.private_msp_projects) + " : 1",
                main.getString(R.string.public_msp_projects) + " : 1"), rows);
    }

    private static void write(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(MppFixture.build(16));
        }
    }
}
