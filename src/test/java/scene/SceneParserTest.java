package scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.widget.FrameLayout;

import com.beltato.moooplus.AppTestBase;
import com.beltato.moooplus.StorageUtils;
import com.beltato.moooplus.Story;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import app.animation.SceneAnimation;
import app.overlay.FaceLayer;
import app.overlay.ImageLayer;
import app.overlay.StampLayer;

/** Issue 5: a scene script (Stories/X/sceneN.xml) as the scene player parses it: its layers, face pin and colour. */
public class SceneParserTest extends AppTestBase {

    @Test
    public void sceneScriptBuildsItsLayers() throws Exception {
        installStory("LittleRedHen");
        // The first scene of the story, scene1.xml; parseScene fills its layers.
        CharacterParser scene = new Story("Stories/LittleRedHen.xml").scenes.get(0);
        scene.parseScene();

        assertEquals(4, scene.layers.size());
        assertEquals(ImageLayer.class, scene.layers.get(0).getClass());
        assertEquals("Stories/LittleRedHen/scene1_files/background.jpg", scene.layers.get(0).currentPath);
        assertTrue(scene.layers.get(1) instanceof FaceLayer);
        assertTrue(scene.layers.get(2) instanceof StampLayer);
        // The stamp layer is animated; its path starts at frame 1.
        assertTrue(scene.layers.get(2).animated);
        assertEquals("Stories/LittleRedHen/scene1_files/stamp_0001.png", scene.layers.get(2).currentPath);
        assertEquals("Stories/LittleRedHen/scene1_files/face.png", scene.layers.get(3).currentPath);

        // the face layer's pin replaces the story file's placement; colorize gives the tint
        assertEquals(0.3f, scene.scale, 0f);
        assertEquals(0.35f, scene.offsetX, 0f);
        assertEquals(Color.rgb(0xFF, 0xCC, 0x99), scene.tint);
    }

    @Test
    public void aScriptletGivesTheSceneOneFaceLayer() throws Exception {
        installStory("LittleRedHen");
        java.nio.file.Path script = java.nio.file.Paths.get(StorageUtils.getStorageDir(), "Stories/LittleRedHen/scene1.xml");
        // An empty scriptlet goes just before the closing scene tag.
        String withFace = new String(java.nio.file.Files.readAllBytes(script)).replace("</scene>", "<scriptlet/></scene>");
        // Once with the face layer and once without it: either way exactly one FaceLayer. (?s)
        // lets . span lines, and the lazy .*? stops at the first </layer>.
        for (String xml : new String[] {withFace, withFace.replaceAll("(?s)<layer type=\"face\".*?</layer>", "")}) {
            java.nio.file.Files.write(script, xml.getBytes());
            CharacterParser scene = new Story("Stories/LittleRedHen.xml").scenes.get(0);
            scene.parseScene();
            assertEquals(1, scene.layers.stream().filter(layer -> layer instanceof FaceLayer).count());
        }
    }

    /** The stamp layer as the scene player runs it: its numbered frames in order, its keyframe's last value, a missing frame. */
    @Test
    public void stampPlaysItsFramesAndKeyframesAndBearsAMissingFrame() throws Exception {
        installStory("LittleRedHen");
        Story story = new Story("Stories/LittleRedHen.xml");
        StampLayer stamp = stamp(story.scenes.get(0));
        stamp.update(0.1f);
        assertEquals("Stories/LittleRedHen/scene1_files/stamp_0001.png", stamp.currentPath); // the sequence starts at 1
        stamp.update(0.3f);
        assertEquals("Stories/LittleRedHen/scene1_files/stamp_0002.png", stamp.currentPath);
        stamp.update(0.5f);
        stamp.update(2f); // past the alpha keyframe's end (0 to 1 over 0-1 s)
        assertEquals(1f, stamp.view.getAlpha(), 0f);

        ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device, a missing file decodes to null
        for (String n : new String[]{"stamp_0001.png", "stamp_0002.png"})
            new File(StorageUtils.resolveStoragePath("Stories/LittleRedHen/scene2_files/" + n)).delete();
        stamp = stamp(story.scenes.get(1));
        stamp.setStartOffset(0);
        stamp.setupLayer(); // as ScenePlayer.attach does
        // With no frame decoded, the stamp's view gets width 0.
        assertEquals(0, stamp.view.getLayoutParams().width);
    }

    /**
     * The stamp is layer 2 in both scenes used here; the container and the rect share 640x480.
     */
    static StampLayer stamp(CharacterParser scene) {
        scene.parseScene();
        StampLayer stamp = (StampLayer) scene.layers.get(2);
        FrameLayout container = new FrameLayout(RuntimeEnvironment.getApplication());
        container.setLayoutParams(new FrameLayout.LayoutParams(640, 480));
        stamp.init(container.getContext(), new RectF(0, 0, 640, 480));
        container.addView(stamp.view);
        return stamp;
    }

    /** The scenes' music: a track asked for again after a stop plays; a missing track does not bring back the old one. */
    @Test
    public void sceneMusicPlaysAgainAfterAStopAndNotAfterAMissingTrack() throws Exception {
        installStory("LittleRedHen");
        String track = "Stories/LittleRedHen/music/scene.mp3";
        SceneAnimation scene = new SceneAnimation();
        // The player is static and shared by every SceneAnimation, so this starts from no track.
        SceneAnimation.playMusic(null, false);
        SceneAnimation.playMusic(track, true);
        scene.resume();
        assertTrue(player().isPlaying());
        SceneAnimation.stopMusic(); // the preview stops (BaseFragment.onStop)
        SceneAnimation.playMusic(track, true); // the record screen's scene asks for the same track
        scene.resume();
        assertTrue(player().isPlaying());
        scene.pause();
        SceneAnimation.playMusic("Stories/LittleRedHen/music/none.mp3", true); // a track the story lacks
        scene.resume();
        // After a missing track, the earlier track is not resumed.
        assertFalse(player().isPlaying());
    }

    static MediaPlayer player() {
        // The private static player, read by reflection.
        return ReflectionHelpers.getStaticField(SceneAnimation.class, "player");
    }
}
