/*
 * Runs content requests that arrive as intents. The intent's action picks a remote call, which is
 * made with the current session id. The parsed or downloaded result goes to ResourceProcessor
 * according to the intent's actionType extra. The static factories build these intents, putting
 * the uri in the data and any parameters in the extras. For ACTION_GET_BASE_DATA, fetchData
 * chooses a service from the uri's VocabUriMatcher code; sync and activation actions read data
 * from VocabRepository, send it, and update the repository after each reply that parses. Failures
 * go to ResourceProcessor.reportTransactionError, and error code 1000 triggers one session renewal
 * and a rerun of the whole intent.
 */
package org.belrenex.android.service;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.http.entity.ByteArrayEntity;
import org.belrenex.android.db.ResourceProcessor;
import org.belrenex.android.db.VocabRepository;
import org.belrenex.android.model.Chapter;
import org.belrenex.android.model.ContentBundle;
import org.belrenex.android.model.Copyright;
import org.belrenex.android.model.ProductInfo;
import org.belrenex.android.model.PurchasedProduct;
import org.belrenex.android.provider.VocabUriMatcher;
import org.belrenex.android.bookshelf.R;
import org.belrenex.android.session.SessionManager;
import org.belrenex.android.util.Logger;
import org.belrenex.android.service.parser.AbstractResponse;
import org.belrenex.android.service.parser.ActivationResponse;
import org.belrenex.android.service.parser.BannerResponse;
import org.belrenex.android.service.parser.BindingParser;
import org.belrenex.android.service.parser.BookChaptersResponse;
import org.belrenex.android.service.parser.BookTitlesResponse;
import org.belrenex.android.service.parser.ChapterTextResponse;
import org.belrenex.android.service.parser.CopyrightResponse;
import org.belrenex.android.service.parser.DictionaryResponse;
import org.belrenex.android.service.parser.ExerciseReqInfo;
import org.belrenex.android.service.parser.ProductResponse;
import org.belrenex.android.service.parser.StatisticsRequest;
import org.belrenex.android.service.parser.TSCreateRequest;
import org.belrenex.android.service.parser.TSCreateResponse;
import org.belrenex.android.service.parser.TSLessonResponse;

/**
 * Worker service for content retrieval and storage requests.
 */
public class ContentService extends AbstractService {
    
    /**
     * Result for actions that return no payload. Because it is non-null, onHandleIntent does not
     * report service_na and instead sends the intent to handleResult, where actionType 1, for
     * example, calls completeCreate.
     */
    private static final Integer ZERO_RESULT = Integer.valueOf(0);
    /**
     * Set while an intent is run again after a session renewal, so that it is run again once only.
     */
    private boolean sessionRenewed = false;
    /**
     * Creates new intent ready to handle a service fetch request.
     * 
     * @param context current context
     * @param action Action to perform
     * @param uri Uri of requested resource
     * @param params Additional parameters we want to fetch in the intent extras
     * @return prepared intent ready to fire
     */
    public static Intent createIntent(Context context, String action, Uri uri, Bundle params) {

        // handleResult later reads an int actionType extra, which can reach this intent only
        // through params. Without it the code defaults to -1 and the result is not passed to
        // ResourceProcessor.
        Intent result = new Intent(context, ContentService.class);
        result.setAction(action);
        result.setData(uri);
        result.putExtras(params);
        return result;
    }

    /**
     * Short form of createIntent(noparams)
     * 
     * @param context current context
     * @param action Action to perform
     * @param uri Uri of requested resource
     * @return prepared intent ready to fire
     */
    public static Intent createIntent(Context context, String action, Uri uri) {

        // No extras are set, so unless the caller adds an actionType to the returned intent,
        // handleResult passes no result on. Failures are still reported.
        Intent result = new Intent(context, ContentService.class);
        result.setAction(action);
        result.setData(uri);
        return result;
    }

    /**
     * Creates new intent ready to fetch the audio of a book chapter.
     * 
     * @param context current context
     * @param action Action to perform
     * @param uri Uri of requested resource
     * @param chapterId the id of the chapter
     * @param fileName the fileName of audio
     * @return prepared intent ready to fire
     */
    public static Intent createChapterAudioIntent(Context context, String action, Uri uri, Long chapterId, String fileName) {

        Intent result = new Intent(context, ContentService.class);
        result.setAction(action);
        Bundle bundle = new Bundle();
        // putLong unboxes chapterId, so a null chapterId throws NullPointerException here. The
        // keys chapterId and audioFileName are the ones ACTION_GET_READER_AUDIO reads back.
        bundle.putLong("chapterId", chapterId);
        bundle.putString("audioFileName", fileName);
        result.putExtras(bundle);
        result.setData(uri);
        return result;
    }

    public ContentService(String name) {
        super(name);
    }
    
    public ContentService() {
        // The worker name passed up is the class simple name, ContentService.
        super(ContentService.class.getSimpleName());
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {

        Object result = null;

        try {
            try {
                // The session is fetched before the action is checked, so every intent obtains
                // one, even one with an unknown action.
                String sessionId = SessionManager.obtainSession(getApplicationContext(), false);
                Logger.info("Session fetched");
                if ("org.belrenex.android.ACTION_GET_BASE_DATA".equals(intent.getAction())) {
                    result = fetchData(intent.getData(), sessionId);
                } else if ("org.belrenex.android.ACTION_GET_READER_AUDIO".equals(intent.getAction())) {
                    Bundle bundle = intent.getExtras();
                    // Bundle.getLong returns 0 when the key is missing, so an intent carrying no
                    // chapterId asks for chapter 0.
                    Long chapterId = bundle.getLong("chapterId");
                    String audioFileName = bundle.getString("audioFileName");
                    // The audio url also needs the book id, which is looked up from the local
                    // repository by chapter.
                    Long bookId = VocabRepository.getChapterBookId(chapterId);
                    InputStream instream = null;
                    try {
                        // The format arguments fill the url template in this order: session, book,
                        // chapter, file name.
                        String uri = getString(R.string.reader_audio_service, sessionId, bookId, chapterId, audioFileName);
                        instream = downloadStream(uri, this);
                        // The whole file is read into memory and wrapped, so that handleResult can
                        // pass it to saveDownloadedFile under actionType 4 or 5.
                        byte[] fileBytes = IOUtils.toByteArray(instream);
                        result = new ByteArrayEntity(fileBytes);
                    } catch (IOException e) {
                        // A read failure becomes a ServiceException carrying service_na, which the
                        // outer handler reports. The stream is closed in finally either way, and a
                        // failing close is ignored.
                        throw new ServiceException(R.string.service_na);
                    } finally {
                        try {
                            if (instream != null) { instream.close(); }
                        } catch (IOException e) { }
                    }
                } else if ("org.belrenex.android.ACTION_GET_FILE".equals(intent.getAction())) {
                    Uri uri = intent.getData();
                    InputStream instream = null;
                    try {
                        // The intent's data uri is itself the download address, whereas the audio
                        // action builds its url from a template.
                        instream = downloadStream(uri.toString(), this);
                        byte[] fileBytes = IOUtils.toByteArray(instream);
                        result = new ByteArrayEntity(fileBytes);
                    } catch (IOException e) {
                        throw new ServiceException(R.string.service_na);
                    } finally {
                        try {
                            if (instream != null) { instream.close(); }
                        } catch (IOException e) { }
                    }
                } else if ("org.belrenex.android.ACTION_CREATE_TS".equals(intent.getAction())) {
                    Map<Long, List<ExerciseReqInfo>> chapterTranslations = VocabRepository.getPendingTranslations();
                    if (chapterTranslations != null && chapterTranslations.size() > 0) {
                        // One POST is sent per chapter, and each reply is applied before the next
                        // chapter is sent. If a later chapter fails, the earlier ones stay applied
                        // and the remaining ones are skipped.
                        for (Long chapterId : chapterTranslations.keySet()) {
                            TSCreateRequest request = new TSCreateRequest();
                            List<ExerciseReqInfo> reqInfo = chapterTranslations.get(chapterId);
                            request.setExerciseReqInfo(reqInfo);
                            String json = BindingParser.marshal(request);
                            String uri = getString(R.string.ts_set_service, sessionId, chapterId);
                            InputStream is = postToService(uri, json, this);
                            TSCreateResponse parsedResponse = BindingParser.parse(is, TSCreateResponse.class);
                            VocabRepository.applyCreatedTs(parsedResponse);
                        }
                    }
                    // Set even when nothing was pending, so an empty run counts as success.
                    result = ZERO_RESULT;
                } else if ("org.belrenex.android.ACTION_SAVE_TS_STATISTICS".equals(intent.getAction())) {
                    StatisticsRequest statisticsRequest = VocabRepository.getStatisticsRequest();
                    if (statisticsRequest != null) {
                        String json = BindingParser.marshal(statisticsRequest);
                        String uri = getString(R.string.statistics_set, sessionId);
                        InputStream is = postToService(uri, json, this);
                        BindingParser.parse(is, AbstractResponse.class);
                        // Reached only when the post and the parse both return without exception,
                        // so a failed send leaves the statistics unmarked.
                        VocabRepository.markStatisticsSynced(statisticsRequest);
                    }
                    result = ZERO_RESULT;
                } else if ("org.belrenex.android.ACTION_SAVE_RP_STATISTICS".equals(intent.getAction())) {
                    List<Chapter> chaptersToSync = VocabRepository.getChaptersToSync();
                    if (chaptersToSync != null && chaptersToSync.size() > 0) {
                        for (Chapter chapter : chaptersToSync) {
                            // The reader progress travels in the url of a GET, in this order:
                            // book, chapter, progress, time, current text chunk.
                            String uri = getString(R.string.statistics_reader_set, sessionId, 
                                chapter.getBookId(), chapter.getId(),
                                chapter.getProgress().getProgress(), chapter.getProgress().getTime(), 
                                chapter.getProgress().getCurrenttextchunk());
                            InputStream is = getFromService(uri, this);
                            BindingParser.parse(is, AbstractResponse.class);
                            // The sync flag is cleared per chapter right after its reply parses,
                            // so an error partway through leaves the remaining chapters uncleared.
                            VocabRepository.clearChapterSync(chapter.getId());
                        }
                    }
                    result = ZERO_RESULT;
                } else if ("org.belrenex.android.ACTIVATE".equals(intent.getAction())) {
                    Bundle bundle = intent.getExtras();
                    String productId = bundle.getString("productId");
                    // productId stays local to the stored product; only the code ac goes into the
                    // activation url.
                    String ac = bundle.getString("productAC");
                    String uri = getString(R.string.activation_service, sessionId, ac);
                    InputStream is = getFromService(uri, this);
                    ActivationResponse parsedResponse = BindingParser.parse(is, ActivationResponse.class);
                    PurchasedProduct product = new PurchasedProduct();
                    product.setProductid(productId);
                    product.setAc(ac);
                    // The stored product combines the caller's id and code with the content list
                    // from the server reply.
                    product.setActivatedContentList(parsedResponse.convertToPlainList());
                    VocabRepository.purchaseProduct(product);
                    result = ZERO_RESULT;
                } else {
                    // This exception bypasses the ServiceException handler and reaches the
                    // Throwable handler, which reports service_na.
                    throw new IllegalArgumentException("Unknown intent");
                }
                // Only ACTION_GET_BASE_DATA can leave result null at this point: the audio and
                // file paths either set an entity or throw, and the other actions set ZERO_RESULT.
                // The error is reported here, and finally then skips handleResult.
                if (result == null) {
                    ResourceProcessor.reportTransactionError(intent, getString(R.string.service_na));
                }
            } catch (ServiceException e) {
                // Error code 1000 forces a fresh session (true, where the first attempt passes
                // false) and re-runs the whole intent once; a second 1000 is reported as an error.
                // The nested call reports its own result. A ServiceException thrown while renewing
                // is reported here as service_na.
                if (e.getErrorCode() != null && e.getErrorCode().intValue() == 1000 && !sessionRenewed) { // renew the session and retry
                    try {
                        SessionManager.obtainSession(getApplicationContext(), true);
                        sessionRenewed = true;
                        onHandleIntent(intent);
                    } catch (ServiceException exc) {
                        // Not reached for an error reported inside the nested run, because that
                        // run catches its own failures.
                        ResourceProcessor.reportTransactionError(intent, getString(R.string.service_na));
                    } finally {
                        sessionRenewed = false;
                    }
                } else {
                    ResourceProcessor.reportTransactionError(intent, getString(e.getMessageResId()));
                }
            } catch (Throwable t) {
                ResourceProcessor.reportTransactionError(intent, getString(R.string.service_na));
            }
        } finally {
            // A failure was reported where it arose, and an intent run again after a session
            // renewal handed on its own result, so only a result is handed on here.
            if (result != null) {
                handleResult(intent, result);
            }
        }
    }

    /**
     * Routes a result by the int actionType extra. Code 0 stores it, 3 updates it, and 1 completes
     * a create without using it. Codes 4 and 5 save a downloaded file, passing false and true
     * respectively. A value of -1 or any other code does nothing. Codes 4 and 5 cast the result to
     * ByteArrayEntity, so they match only the audio and file actions. Because this runs in
     * onHandleIntent's finally block, its handlers do not catch exceptions thrown here.
     */
    private void handleResult(Intent intent, Object result) {
        if (result != null) {
            Integer actionType = intent.getIntExtra("actionType", -1);
            switch (actionType) {
                case 0:
                    ResourceProcessor.storeReceivedResource(intent, result);
                    break;
                case 3:
                    ResourceProcessor.updateReceivedResource(intent, result);
                    break;
                case 1:
                    ResourceProcessor.completeCreate(intent);
                    break;
                case 4:
                    ResourceProcessor.saveDownloadedFile(intent, (ByteArrayEntity) result, false);
                    break;
                case 5:
                    ResourceProcessor.saveDownloadedFile(intent, (ByteArrayEntity) result, true);
                    break;
                default:
                    break;
            }
        } else {
            ResourceProcessor.reportTransactionError(intent, getString(R.string.service_na));
        }
    }

    /**
     * Picks a remote service from the uri's match code, fetches and parses its reply, and returns
     * the parsed content. It may return null when the reply lacks that content, which
     * onHandleIntent reports as service_na. Item uris carry their id as the last segment, read
     * with ContentUris.parseId, so a uri ending in /42 gives id 42.
     */
    private Object fetchData(Uri uri, String sessionId) throws ServiceException, UnsupportedEncodingException {

        Object result = null;

        // TABLE_BOOK and ITEM_BOOK, and TABLE_PRODUCT and ITEM_PRODUCT, share a handler. Any unmatched code throws.
        switch (VocabUriMatcher.getInstance().match(uri)) {
            case VocabUriMatcher.TABLE_BOOK:
            case VocabUriMatcher.ITEM_BOOK: {
                                String urlString = getString(R.string.book_titles_service, sessionId);
                                InputStream is = getFromService(urlString,  this);
                                BookTitlesResponse response = BindingParser.parse(is, BookTitlesResponse.class);
                                result = response.getBook();
                            }
                            break;
            case VocabUriMatcher.ITEM_CHAPTER_TEXT: {
                                Long chapterId = ContentUris.parseId(uri);
                                // Chapter text is addressed by book and chapter, so the book id is
                                // looked up locally before the url is built.
                                String urlString = getString(R.string.reader_text_service, sessionId, VocabRepository.getChapterBookId(chapterId), chapterId);
                                InputStream is = getFromService(urlString, this);
                                ChapterTextResponse response = BindingParser.parse(is, ChapterTextResponse.class);
                                result = response.getSection();
                            }
                            break;
            case VocabUriMatcher.CHAPTER_OF_BOOK: {
                                Long bookId = ContentUris.parseId(uri);
                                String urlString = getString(R.string.book_chapters_service, sessionId, bookId);
                                InputStream is = getFromService(urlString, this);
                                BookChaptersResponse response = BindingParser.parse(is, BookChaptersResponse.class);
                                result = response.getChapter();
                            }
                            break;
            case VocabUriMatcher.ITEM_READER_DICTIONARY: {
                                Long chapterId = ContentUris.parseId(uri);
                                // Like the text, the dictionary is addressed by book and chapter,
                                // so the same local lookup is needed.
                                String urlString = getString(R.string.reader_dictionary_service, sessionId, VocabRepository.getChapterBookId(chapterId), chapterId);
                                InputStream is = getFromService(urlString, this);
                                DictionaryResponse response = BindingParser.parse(is, DictionaryResponse.class);
                                ContentBundle dictionary = response.getReaderDictionary();
                                // The chapter id from the uri becomes the bundle's id, which ties
                                // the stored dictionary to its chapter.
                                dictionary.setId(chapterId);
                                result = dictionary;
                            }
                            break;
            case VocabUriMatcher.ITEM_TS: {
                                Long chapterId = ContentUris.parseId(uri);
                                String urlString = getString(R.string.ts_get_service, sessionId, chapterId);
                                InputStream is = getFromService(urlString, this);
                                TSLessonResponse response = BindingParser.parse(is, TSLessonResponse.class);
                                result = response.getTs();
                                // A chapter with no lessons yields an empty list rather than null,
                                // so onHandleIntent treats it as success instead of reporting
                                // service_na.
                                if (result == null) {
                                    result = Collections.emptyList();
                                }
                            }
                            break;
            case VocabUriMatcher.TABLE_BANNERS: {
                            String appId = getString(R.string.app_id);
                            // The language comes from the device's default locale, for example en
                            // for en_US, so banners follow the system language.
                            String lang = Locale.getDefault().getLanguage();
                            String uriString = getString(R.string.banner_list_service, sessionId, appId, lang);
                            InputStream is = getFromService(uriString, this);
                            BannerResponse response = BindingParser.parse(is, BannerResponse.class);
                            List<ProductInfo> bannerList = response.convertToBanners();
                            if (bannerList != null) {
                                for (ProductInfo banner : bannerList) {
                                    // Each banner gets this app's id before the list is handed on.
                                    banner.setApplicationid(appId);
                                }
                                // A null list leaves result null, which onHandleIntent reports as
                                // service_na.
                                result = bannerList;
                            }
                        }
                        break;
            case VocabUriMatcher.TABLE_PRODUCT: 
            case VocabUriMatcher.ITEM_PRODUCT: {
                            String appId = getString(R.string.app_id);
                            String lang = Locale.getDefault().getLanguage();
                            // Only the product request adds the country: en_US gives en and US.
                            String country = Locale.getDefault().getCountry();
                            String uriString = getString(R.string.product_list_service, sessionId, appId, lang, country);
                            InputStream is = getFromService(uriString, this);
                            ProductResponse response = BindingParser.parse(is, ProductResponse.class);
                            // The reply is converted only when it has a product entry; otherwise
                            // null is returned and reported as an error.
                            if (response.getProduct() != null) {
                                result = response.convertToProduct();
                            }
                        }
                        break;
            case VocabUriMatcher.ITEM_COPYRIGHT: {
                            Long chapterId = ContentUris.parseId(uri);
                            String uriString = getString(R.string.copyright_service, sessionId, chapterId);
                            InputStream is = getFromService(uriString, this);
                            CopyrightResponse response = BindingParser.parse(is, CopyrightResponse.class);
                            Copyright copyright = new Copyright();
                            copyright.setCopyright(response.getCopyright());
                            copyright.setId(chapterId);
                            result = copyright;
                            // This break inside the block ends the case just as the breaks after
                            // the other blocks do.
                            break;
                        }
            default: {
                // Any unmatched code ends here, including codes for tables this switch does not
                // fetch. The IllegalArgumentException reaches onHandleIntent, which reports
                // service_na.
                throw new IllegalArgumentException("Uri " + uri.getPath() + " is not supported!");
            }
        }
        return result;
    }
}
