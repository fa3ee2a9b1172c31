package scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.beltato.moooplus.AppTestBase;
import com.beltato.moooplus.StorageUtils;
import com.beltato.moooplus.Story;

import org.junit.Test;

import app.overlay.FaceLayer;
import app.overlay.ImageLayer;
import app.overlay.StampLayer;

/** Issue 5: a scene script (Stories/X/sceneN.xml) as the scene player parses it: its layers, face pin and colour. */
public class SceneParserTest extends AppTestBase {

    @Test
    public void sceneScriptBuildsItsLayers() throws Exception {
        installStory("LittleRedHen");
        CharacterParser scene = new Story("Stories/LittleRedHen.xml").scenes.get(0);
        scene.parseScene();

        assertEquals(4, scene.layers.size());
        assertEquals(ImageLayer.class, scene.layers.get(0).getClass());
        assertEquals("Stories/LittleRedHen/scene1_files/background.jpg", scene.layers.get(0).currentPath);
        assertTrue(scene.layers.get(1) instanceof FaceLayer);
        assertTrue(scene.layers.get(2) instanceof StampLayer);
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
        String withFace = new String(java.nio.file.Files.readAllBytes(script)).replace("</scene>", "<scriptlet/></scene>");
        for (String xml : new String[] {withFace, withFace.replaceAll("(?s)<layer type=\"face\".*?</layer>", "")}) {
            java.nio.file.Files.write(script, xml.getBytes());
            CharacterParser scene = new Story("Stories/LittleRedHen.xml").scenes.get(0);
            scene.parseScene();
            assertEquals(1, scene.layers.stream().filter(layer -> layer instanceof FaceLayer).count());
        }
    }
}
