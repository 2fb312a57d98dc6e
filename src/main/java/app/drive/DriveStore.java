/*
 * Holds the Drive API client for the activity and builds it lazily, only once save sync is enabled
 * and Play services grant Drive access. It also maps Drive HTTP failures to the ResultStatus
 * values used by the folder and file operations. The client uses a bearer-token credential; with
 * withInitializer set, a FolderResolver is installed as the request initializer. Later calls put a
 * fresh token on the existing credential rather than rebuilding the client.
 */
package app.drive;

import app.support.FolderResolver;

import com.belrebex.framework.GameActivityBase;
import com.belrebex.framework.GooglePlayServicesBridge;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;

import java.io.IOException;

public final class DriveStore extends DriveOperations {

    /**
     * Static, so every store shares it; TaskStep synchronizes on it and waits on it while another
     * lookup of the same key is pending.
     */
    public static final LockMap lockRegistry = new LockMap();
    public Drive driveClient;
    public static final GsonFactory jsonFactory = GsonFactory.getDefaultInstance();
    public final boolean withInitializer;
    public Credential credential;

    public DriveStore(GameActivityBase activity, boolean withInitializer) {
        super(activity);
        this.driveClient = null;
        this.withInitializer = withInitializer;
    }

    /**
     * Several codes share a status: a 403 is treated like a 429, as RateLimited, and all of 500
     * and 502 to 504 give ServerError, while a 501 falls to GenericError.
     */
    public static ResultStatus statusFromException(IOException ex) {
        if(ex instanceof HttpResponseException)
        {
          final HttpResponseException httpResponseException = (HttpResponseException) ex;
          final int statusCode = httpResponseException.getStatusCode();

          switch(statusCode)
          {
            case 403:
            case 429: {
              return ResultStatus.RateLimited;
            }
            case 404: {
              return ResultStatus.Missing;
            }
            case 401:
              return ResultStatus.AuthPermissions;
            case 500:
            case 502:
            case 503:
            case 504: {
              return ResultStatus.ServerError;
            }
            default:
              return ResultStatus.GenericError;
          }
        }

        // Only non-HTTP failures, such as connection errors, reach this point, and only they are
        // logged.
        ex.printStackTrace();

      return ResultStatus.GenericError;
    }

    /**
     * Points the client at the root URL in the drive.rootUrl property; unset or empty keeps the
     * library's own host.
     */
    public static Drive.Builder atRootUrl(Drive.Builder builder) {
        String rootUrl = System.getProperty("drive.rootUrl", "");
        return rootUrl.isEmpty() ? builder : builder.setRootUrl(rootUrl);
    }

    public final boolean ensureDrive() {
        if (driveClient == null)
        {
            Drive drive = null;
            final GameActivityBase activity = service;
            GooglePlayServicesBridge bridge = activity.playServices;

            if (activity.isDriveSaveSyncEnabled() && bridge != null && bridge.hasDriveAccess()) {
                AuthorizationResult result = bridge.getAuthorizationData();
                // A new credential is made for each build carrying the current token; the same
                // object is kept so later calls can update its token in place.
                credential = new Credential(BearerToken.authorizationHeaderAccessMethod());
                String accessToken = result.getAccessToken();
                credential.setAccessToken(accessToken);
                NetHttpTransport netHttpTransport = new NetHttpTransport();

                drive = !withInitializer ? (atRootUrl(new Drive.Builder(netHttpTransport,
                                                              jsonFactory,
                                                              credential))
                                                    .setApplicationName(activity.getPackageName())
                                                    .build())
                                         : atRootUrl(new Drive.Builder(netHttpTransport,
                                        jsonFactory,
                                        credential))
                                        .setHttpRequestInitializer(
                                                new FolderResolver(credential, 1)
                                        )
                                        .setApplicationName(activity.getPackageName())
                                        .build();
            }

            // Stored even when null, so the build is tried again on each call until Drive access
            // is available.
            driveClient = drive;
        } else if (service.playServices != null && service.playServices.hasDriveAccess())
            // A built client takes up the current access token, so an expired one is replaced.
            credential.setAccessToken(service.playServices.getAuthorizationData().getAccessToken());

        // Both conditions are checked again, so turning save sync off reports false even when a
        // client exists.
        return service.isDriveSaveSyncEnabled() && driveClient != null;
    }
}
