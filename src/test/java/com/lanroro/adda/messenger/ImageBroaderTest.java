package com.lanroro.adda.messenger;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageBroaderTest {
    @Test
    public void ownPhotoIsCaptionedAsProfilePhoto() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageBroader.class)
                .putExtra("imageData", "/nonexistent.png")
                .putExtra("username", "me");
        ImageBroader screen = Robolectric.buildActivity(ImageBroader.class, intent).setup().get();
        assertEquals("Profile photo", ((TextView) screen.findViewById(R.id.ibpp)).getText().toString());
    }
}
