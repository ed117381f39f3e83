package com.cybeto.sdk.publisher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cybeto.sdk.SdkTestBase;

import org.junit.Test;

public class StartTest extends SdkTestBase {

    @Test
    public void startFetchesConfiguration() throws Exception {
        startPublisher();
        assertEquals(DefaultPublisher.State.STARTED, publisher.getState());
        assertTrue(publisher.isEnabled());
    }
}
