/*
 * Replays a text script against a HostPage one line at a time: plugin method lines go through
 * page.call, while frame, type and click lines act on the screen the plugin last opened. After
 * each line it waits briefly for background work, then prints only what is new since the line
 * before: page callbacks, the latest toast, spoken text and any screen that opened or closed. The
 * counters and the current screen carry over between lines, so a frame, type or click line needs
 * an earlier line that opened a screen.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;

import com.arcsoft.arcface.util.ImageUtil;
import com.arcsoft.arcfacedemo.activity.HostPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/**
 * 宿主示例：在 Robolectric 中扮演 DCloud 宿主，按脚本逐行调用插件 FaceMain，
 * 每行之后打印页面收到的 javascript: 调用、提示、播报和打开的页面。
 * 脚本每行为 "<方法> <JSON 数组>"，或 "frame <图片>"（当前页面收到一帧相机画面）、
 * "type <id> <文字>"、"click <id>"；图片路径相对于脚本所在目录。
 * mvn -q test -Dtest=HostExample -Dexample.script=example/script.txt
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    /** Robolectric 相机的默认预览尺寸 */
    private static final int WIDTH = 640, HEIGHT = 480;

    @Test
    public void run() throws Exception {
        // The example.script property is required, because without it the File constructor
        // receives null and throws.
        File script = new File(System.getProperty("example.script"));
        HostPage page = new HostPage();
        // FaceMainTest shows that, without allow, an init call only requests the phone-state
        // permission.
        page.allow();
        Activity screen = null;
        int printedCalls = 0, printedToasts = 0;
        for (String line : Files.readAllLines(script.toPath())) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // Splitting into at most three parts lets typed text keep its spaces: "type et_name a
            // b c" gives [type, et_name, "a b c"].
            String[] words = line.split(" ", 3);
            if (words[0].equals("frame")) {
                Bitmap picture = BitmapFactory.decodeFile(new File(script.getParentFile(), words[1]).getPath());
                // The picture is first stretched to the fixed preview size, because the screens
                // read frames with previewSize; the screens shown ignore the null camera argument.
                byte[] nv21 = ImageUtil.bitmapToNv21(Bitmap.createScaledBitmap(picture, WIDTH, HEIGHT, true), WIDTH, HEIGHT);
                ((Camera.PreviewCallback) screen).onPreviewFrame(nv21, null);
            } else if (words[0].equals("type")) {
                ((TextView) screen.findViewById(id(screen, words[1]))).setText(words[2]);
            } else if (words[0].equals("click")) {
                screen.findViewById(id(screen, words[1])).performClick();
            } else {
                // Everything after the method name is passed as the JSON argument text, so the
                // line open ["a","b","c"] calls open with ["a","b","c"].
                page.call(words[0], line.substring(words[0].length()).trim());
            }
            // 下载、激活在后台完成，结果回到主线程
            final int calls = printedCalls, toasts = printedToasts;
            // The counters are copied into finals for the lambda. The wait ends as soon as a new
            // call or toast appears, and otherwise at the 1500 limit.
            HostPage.idleUntil(() -> page.calls.size() > calls || ShadowToast.shownToastCount() > toasts, 1500);
            for (; printedCalls < page.calls.size(); printedCalls++) {
                System.out.println("  page <- " + page.calls.get(printedCalls));
            }
            // If one line raises several toasts, only the latest text is printed, while the
            // counter jumps to the total.
            if (ShadowToast.shownToastCount() > printedToasts) {
                printedToasts = ShadowToast.shownToastCount();
                System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
            }
            TextToSpeech textToSpeech = ShadowTextToSpeech.getLastTextToSpeechInstance();
            if (textToSpeech != null && shadowOf(textToSpeech).getLastSpokenText() != null) {
                System.out.println("  speech: " + shadowOf(textToSpeech).getLastSpokenText());
                // The spoken text is cleared so it is not printed again after the next line.
                shadowOf(textToSpeech).clearLastSpokenText();
            }
            Activity opened = page.openedScreen();
            if (opened != null) {
                screen = opened;
                System.out.println("  screen: " + screen.getClass().getSimpleName() + " \"" + screen.getTitle() + "\"");
            } else if (screen != null && screen.isFinishing()) {
                System.out.println("  screen closed: " + screen.getClass().getSimpleName());
                screen = null;
            }
        }
    }

    /**
     * Looks up a view id by its resource name in the screen's package. getIdentifier returns 0 for
     * an unknown name, so findViewById gives null and the calling line throws.
     */
    private static int id(Activity screen, String name) {
        return screen.getResources().getIdentifier(name, "id", screen.getPackageName());
    }
}
