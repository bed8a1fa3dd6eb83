/* Stand-in for the Amazon GameCircle achievements client (not served by any registry): records the overlay
 * shown and, for a signed-in player, the progress sent (GameCircleState); progress without a signed-in
 * player answers an error. Logs under tag "GameCircle". */
package com.amazon.ags.api.achievements;

import com.amazon.ags.api.AGResponseHandle;
import com.amazon.ags.api.GameCircleState;
import com.amazon.ags.api.RequestResponse;

public class AchievementsClient {
    public AGResponseHandle<RequestResponse> showAchievementsOverlay(Object... userData) {
        GameCircleState.recordOverlay("achievements");
        return new AGResponseHandle<>(new RequestResponse(null, userData));
    }

    public AGResponseHandle<UpdateProgressResponse> updateProgress(String achievementId, float percentComplete,
                                                                   Object... userData) {
        if (GameCircleState.getLocalPlayer() == null) {
            return new AGResponseHandle<>(new UpdateProgressResponse("not signed in", userData));
        }
        GameCircleState.recordProgress(achievementId, percentComplete);
        return new AGResponseHandle<>(new UpdateProgressResponse(null, userData));
    }
}
