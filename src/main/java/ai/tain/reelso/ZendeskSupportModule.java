/*
 * Bridges React Native JavaScript calls to the Zendesk Support SDK. It covers setup with a JWT
 * identity, filing support tickets with device details, tags and uploaded images, choosing the
 * help-center locale, and reading help items, single articles and search results. State is shared
 * only through the Zendesk.INSTANCE and Support.INSTANCE singletons, so initializeZendesk has to
 * run before the other methods. Those methods fetch their providers through
 * Support.INSTANCE.provider(), and requireNonNull throws when that provider is null. Results reach
 * JavaScript through the Callback arguments, as WritableMap or WritableArray values built from the
 * SDK model objects.
 */
package ai.tain.reelso;

import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;

import zendesk.core.JwtIdentity;
import zendesk.core.Zendesk;
import zendesk.support.Article;
import zendesk.support.CreateRequest;
import zendesk.support.CustomField;
import zendesk.support.HelpCenterProvider;
import zendesk.support.HelpCenterSearch;
import zendesk.support.HelpItem;
import zendesk.support.HelpRequest;
import zendesk.support.Request;
import zendesk.support.RequestProvider;
import zendesk.support.SearchArticle;
import zendesk.support.Support;
import zendesk.support.UploadResponse;

public class ZendeskSupportModule extends ReactContextBaseJavaModule {

    /**
     * Used for setup, locale and help logging, while failure details from SDK callbacks are logged
     * under the separate tag "ZendeskError".
     */
    private static final String TAG = "ZendeskSupportModule";
    /**
     * Kept so that initializeZendesk can hand an Android context to Zendesk.INSTANCE.init.
     */
    private final ReactApplicationContext reactContext;

    public ZendeskSupportModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        // JavaScript looks the module up by this name, so changing it breaks every NativeModules
        // lookup on the JS side.
        return "RNZendeskSupportModule";
    }

    /**
     * The order matters: the core instance is initialised first, Support is then bound to it, and
     * only then is the identity set. Failures are only logged, and JavaScript receives no result
     * either way.
     */
    @ReactMethod
    public void initializeZendesk(String zendeskUrl, String appId, String clientId, String userToken) {
        try {
            Zendesk.INSTANCE.init(reactContext, zendeskUrl, appId, clientId);
            Support.INSTANCE.init(Zendesk.INSTANCE);

            JwtIdentity jwtIdentity = new JwtIdentity(userToken);
            Zendesk.INSTANCE.setIdentity(jwtIdentity);
            Log.d(TAG, "Zendesk initialized successfully");
        } catch (Exception e) {
            Log.e(TAG, "Error initializing Zendesk: " + e.getMessage());
        }
    }

    /**
     * Replaces the identity on the already-initialised core instance without initialising it
     * again.
     */
    @ReactMethod
    public void setIdentity(String userToken) {
        JwtIdentity jwtIdentity = new JwtIdentity(userToken);
        Zendesk.INSTANCE.setIdentity(jwtIdentity);
    }

    private void imageUpload(String imageUrl, Callback onSuccess, Callback onError) {
        try {
            File imageFile = new File(imageUrl.replace("file://", ""));
            Objects.requireNonNull(Support.INSTANCE.provider()).uploadProvider().uploadAttachment(imageFile.getName(), imageFile, "image/png", new ZendeskCallback<UploadResponse>() {
                @Override
                public void onSuccess(UploadResponse uploadResponse) {
                    onSuccess.invoke(uploadResponse.getToken());
                }

                @Override
                public void onError(ErrorResponse errorResponse) {
                    Log.e("ZendeskError", "Status: " + errorResponse.getStatus());
                    Log.e("ZendeskError", "Reason: " + errorResponse.getReason());
                    Log.e("ZendeskError", "URL: " + errorResponse.getUrl());
                    Log.e("ZendeskError", "Response Body: " + errorResponse.getResponseBody());
                    Log.e("ZendeskError", "Response Body Type: " + errorResponse.getResponseBodyType());
                    Log.e("ZendeskError", "Is HTTP Error: " + errorResponse.isHttpError());

                    onError.invoke();
                }
            });

        } catch (Exception e) {
            onError.invoke();
        }
    }

    /**
     * Submits the finished CreateRequest. onSuccess is called with no arguments, so the created
     * Request object does not reach JavaScript.
     */
    private void createZendeskRequest(CreateRequest createRequest, RequestProvider requestProvider, Callback onSuccess, Callback onError) {
        requestProvider.createRequest(createRequest, new ZendeskCallback<Request>() {
            @Override
            public void onSuccess(Request request) {
                onSuccess.invoke();
            }

            @Override
            public void onError(ErrorResponse errorResponse) {
                onError.invoke();
                Log.e("ZendeskError", "Status: " + errorResponse.getStatus());
                Log.e("ZendeskError", "Reason: " + errorResponse.getReason());
                Log.e("ZendeskError", "URL: " + errorResponse.getUrl());
                Log.e("ZendeskError", "Response Body: " + errorResponse.getResponseBody());
                Log.e("ZendeskError", "Response Body Type: " + errorResponse.getResponseBodyType());
                Log.e("ZendeskError", "Is HTTP Error: " + errorResponse.isHttpError());
            }
        });
    }

    /**
     * Builds a ticket whose subject is the email and whose body is the description, then attaches
     * custom fields, tags and image attachments. The keys deviceName, systemVersion, os, nickname,
     * uid, languageCode, createdAt, appVersion, paidAmount (an int) and identified (a boolean) are
     * read unconditionally, while location and category are optional.
     */
    @ReactMethod
    public void createRequest(String description, String email, ReadableMap deviceInfo, ReadableArray tags, ReadableArray imageUrls, Callback onSuccess, Callback onError) {
        CreateRequest createRequest = new CreateRequest();
        RequestProvider requestProvider = Objects.requireNonNull(Support.INSTANCE.provider()).requestProvider();
        List<CustomField> customField = new ArrayList<>();
        // Each numeric id pairs a ticket field with one value from deviceInfo. The value type
        // follows the reader used, which is why paidAmount goes through getInt and identified
        // through getBoolean.
        CustomField customFieldModel = new CustomField(40485131917977L, deviceInfo.getString("deviceName"));
        CustomField customFieldSystemVersion = new CustomField(40699822457369L, deviceInfo.getString("systemVersion"));
        CustomField customFieldOs = new CustomField(40698307637657L, deviceInfo.getString("os"));
        CustomField customFieldUserId = new CustomField(40227095616793L, deviceInfo.getString("nickname"));
        CustomField customFieldUid = new CustomField(40699854678041L, deviceInfo.getString("uid"));
        CustomField customFieldLanguage = new CustomField(40699873625113L, deviceInfo.getString("languageCode"));
        CustomField customFieldCreatedAt = new CustomField(40227104846105L, deviceInfo.getString("createdAt"));
        CustomField customFieldPaidAmount = new CustomField(40700508926233L, deviceInfo.getInt("paidAmount"));
        CustomField customFieldIdentified = new CustomField(40227158247833L, deviceInfo.getBoolean("identified"));
        CustomField customFieldAppVersion = new CustomField(40485146355097L, deviceInfo.getString("appVersion"));
        // Checking hasKey first keeps an absent key from being read, and the null check skips a
        // key that is present but set to null.
        if (deviceInfo.hasKey("location") && deviceInfo.getString("location") != null) {
            CustomField customFieldLocation = new CustomField(41025681769753L, deviceInfo.getString("location"));
            customField.add(customFieldLocation);
        }

        if (deviceInfo.hasKey("category") && deviceInfo.getString("category") != null) {
            CustomField customFieldCategory = new CustomField(41616654190873L, deviceInfo.getString("category"));
            customField.add(customFieldCategory);
        }

        customField.add(customFieldModel);
        customField.add(customFieldSystemVersion);
        customField.add(customFieldOs);
        customField.add(customFieldUserId);
        customField.add(customFieldUid);
        customField.add(customFieldLanguage);
        customField.add(customFieldCreatedAt);
        customField.add(customFieldPaidAmount);
        customField.add(customFieldIdentified);
        customField.add(customFieldAppVersion);
        createRequest.setSubject(email);
        createRequest.setDescription(description);
        createRequest.setCustomFields(customField);

        // A null tags array leaves tags unset, while an empty array sets an empty list.
        if (tags != null) {
            List<String> tagList = new ArrayList<>();

            for (int i = 0; i < tags.size(); i++) {
                tagList.add(tags.getString(i));
            }

            createRequest.setTags(tagList);
        }
        // The latch starts at one count per URL, and both the success and the failure callback
        // count down. The wait therefore ends once every upload has reported. Failed uploads are
        // simply left out, so with 3 URLs and 1 failure the latch goes 3 to 0 and the ticket
        // carries 2 tokens.
        if (imageUrls != null && imageUrls.size() > 0) {
            List<String> uploadTokens = new ArrayList<>();
            CountDownLatch latch = new CountDownLatch(imageUrls.size());

            for (int i = 0; i < imageUrls.size(); i++) {
                imageUpload(imageUrls.getString(i), new Callback() {
                    @Override
                    public void invoke(Object... args) {
                        // imageUpload always passes a token on success, and the length check only
                        // protects the cast when no argument arrives.
                        if (args.length > 0) {
                            uploadTokens.add((String) args[0]);
                        }
                        latch.countDown();
                    }
                }, new Callback() {
                    @Override
                    public void invoke(Object... args) {
                        latch.countDown();
                    }
                });
            }

            try {
                // Blocks the calling thread until every upload has answered, so the attachments
                // are set only after the token list is complete. If the thread is interrupted,
                // onError fires and no ticket is sent.
                latch.await();
                createRequest.setAttachments(uploadTokens);
                createZendeskRequest(createRequest, requestProvider, onSuccess, onError);
            } catch (InterruptedException e) {
                onError.invoke();
            }
        } else {
            // With no images, the ticket is submitted at once and no waiting is needed.
            createZendeskRequest(createRequest, requestProvider, onSuccess, onError);
        }
    }


    /**
     * Maps a JS language code to a Locale by exact string match, so "zh_Hant_TW" matches but
     * "zh-TW", "en" or "pt_BR" fall through to Locale.US. The override is applied to the Support
     * singleton, so it is the locale that getHelp later logs.
     */
    @ReactMethod
    public void setHelpCenterLocale(String languageCode) {
        try {
            Map<String, Locale> localeMap = new HashMap<>();

            localeMap.put("ko", Locale.KOREAN);
            localeMap.put("zh_Hant_TW", Locale.TAIWAN);
            localeMap.put("zh_CN", Locale.SIMPLIFIED_CHINESE);

            localeMap.put("ja", Locale.JAPAN); // Japanese (Japan)
            localeMap.put("es", new Locale("es")); // Spanish
            localeMap.put("th", new Locale("th")); // Thai
            localeMap.put("id", new Locale("id")); // Indonesian
            localeMap.put("pt", new Locale("pt")); // Portuguese
            localeMap.put("vi", new Locale("vi")); // Vietnamese
            localeMap.put("fr", Locale.FRENCH);
            localeMap.put("de", Locale.GERMAN);
            localeMap.put("it", Locale.ITALIAN);
            localeMap.put("tr", new Locale("tr")); // Turkish
            // The map is rebuilt on each call, and a null languageCode simply misses it and falls
            // to the US default.
            Locale locale = localeMap.get(languageCode);

            // Fallback to US if the language code is not found in the map
            if (locale == null) {
                locale = Locale.US;
            }
            Log.d(TAG, "Setting locale to: " + locale);
            Support.INSTANCE.setHelpCenterLocaleOverride(locale);

        } catch (Exception e) {
            Log.e(TAG, "Error setting locale: " + e.toString());
        }
    }

    /**
     * Sends a default HelpRequest and returns an array of maps, each with id, name and viewType.
     * Locale comes from whatever override Support.INSTANCE currently holds.
     */
    @ReactMethod
    public void getHelp(String languageTag, Callback onSuccess, Callback onError) {
        try {
            HelpCenterProvider helpCenterProvider = Objects.requireNonNull(Support.INSTANCE.provider()).helpCenterProvider();
            HelpRequest helpRequest = new HelpRequest.Builder().build();

            Log.d(TAG, "Getting help with locale: " + Support.INSTANCE.getHelpCenterLocaleOverride());

            helpCenterProvider.getHelp(helpRequest, new ZendeskCallback<List<HelpItem>>() {
                @Override
                public void onSuccess(List<HelpItem> helpItemList) {
                    WritableArray result = Arguments.createArray();
                    for (HelpItem helpItem : helpItemList) {
                        WritableMap map = Arguments.createMap();
                        // Ids go out as strings, which keeps full long precision that a JS number
                        // could lose.
                        map.putString("id", Objects.requireNonNull(helpItem.getId()).toString());
                        map.putString("name", helpItem.getName());
                        map.putInt("viewType", helpItem.getViewType());
                        result.pushMap(map);
                    }
                    onSuccess.invoke(result);
                }

                @Override
                public void onError(ErrorResponse errorResponse) {
                    // The "type" key lets JavaScript tell an SDK error response ("errorResponse")
                    // from a local exception ("exception").
                    WritableMap errorMap = Arguments.createMap();
                    errorMap.putString("type", "errorResponse");
                    // Only the text before the first '@' is kept, so a default toString such as
                    // "Foo@1b6d3586" becomes "Foo".
                    errorMap.putString("errorString", errorResponse.toString().split("@")[0]);
                    errorMap.putString("errorResponseBody", errorResponse.getResponseBody());
                    errorMap.putString("errorResponseBodyType", errorResponse.getResponseBodyType());
                    errorMap.putString("errorReason", errorResponse.getReason());
                    // The status is sent as text to match the other string-only entries in this
                    // map.
                    errorMap.putString("errorStatus", String.valueOf(errorResponse.getStatus()));
                    Log.e("ZendeskError", errorResponse.toString());
                    Log.e("ZendeskError", errorResponse.getResponseBody());
                    Log.e("ZendeskError", errorResponse.getReason());

                    onError.invoke(errorMap);
                }
            });
        } catch (Exception e) {
            Log.e("ZendeskError", e.toString());
            Log.e("ZendeskError", String.valueOf(e.getMessage()));

            // Built when the provider lookup or request setup throws before the SDK reports
            // anything, and unlike the error-response map it carries no status or body.
            WritableMap map = Arguments.createMap();
            map.putString("type", "exception");
            map.putString("errorString", e.toString());
            map.putString("errorMsg", String.valueOf(e.getMessage()));

            onError.invoke(map);
        }
    }


    /**
     * ArticleID arrives as a string and is parsed to a long. A non-numeric value throws
     * NumberFormatException, which is caught and reported through onError with no arguments.
     * Success returns a map with body, title and locale.
     */
    @ReactMethod
    public void getArticle(String ArticleID, Callback onSuccess, Callback onError) {
        try {
            HelpCenterProvider helpCenterProvider = Objects.requireNonNull(Support.INSTANCE.provider()).helpCenterProvider();
            helpCenterProvider.getArticle(Long.parseLong(ArticleID), new ZendeskCallback<Article>() {
                @Override
                public void onSuccess(Article article) {
                    WritableMap map = Arguments.createMap();
                    map.putString("body", article.getBody());
                    map.putString("title", article.getTitle());
                    map.putString("locale", article.getLocale());
                    onSuccess.invoke(map);
                }

                @Override
                public void onError(ErrorResponse errorResponse) {
                    // Details are only logged here, and JavaScript learns of the failure through
                    // an argument-free onError.
                    Log.e("ZendeskError", errorResponse.toString());
                    Log.e("ZendeskError", errorResponse.getResponseBody());
                    Log.e("ZendeskError", errorResponse.getReason());

                    onError.invoke();
                }
            });
        } catch (Exception e) {
            Log.e("ZendeskError", e.toString());
            onError.invoke();
        }
    }

    /**
     * The search is built empty, then given the keyword, and the value returned by withQuery is
     * the one sent. Each hit becomes a map holding the article id as a string and the title.
     */
    @ReactMethod
    public void searchArticles(String keyword, Callback onSuccess, Callback onError) {
        try {
            HelpCenterProvider helpCenterProvider = Objects.requireNonNull(Support.INSTANCE.provider()).helpCenterProvider();
            HelpCenterSearch search = new HelpCenterSearch.Builder()
                    .build();

            search = search.withQuery(keyword);

            helpCenterProvider.searchArticles(search, new ZendeskCallback<List<SearchArticle>>() {
                @Override
                public void onSuccess(List<SearchArticle> helpItemList) {
                    WritableArray result = Arguments.createArray();
                    for (SearchArticle helpItem : helpItemList) {
                        WritableMap map = Arguments.createMap();
                        // The id is read from the article wrapped in each search hit and turned
                        // into a string, as in getHelp.
                        map.putString("id", helpItem.getArticle().getId().toString());
                        map.putString("title", helpItem.getArticle().getTitle());
                        result.pushMap(map);
                    }
                    onSuccess.invoke(result);
                }

                @Override
                public void onError(ErrorResponse errorResponse) {
                    Log.e("ZendeskError", errorResponse.toString());
                    Log.e("ZendeskError", errorResponse.getResponseBody());
                    Log.e("ZendeskError", errorResponse.getReason());
                    Log.e("ZendeskError", errorResponse.getUrl());
                    Log.e("ZendeskError", errorResponse.getResponseBodyType());
                    Log.e("ZendeskError", errorResponse.getResponseBody());

                    // As in getArticle, the error details stay in the log and onError carries no
                    // arguments.
                    onError.invoke();
                }
            });
        } catch (Exception e) {
            Log.e("ZendeskError", e.toString());
            onError.invoke();
        }
    }
}
