/*
 * Gives the app one entry point to the EOS server and keeps copies of municipal contexts and base
 * positions near at hand. Most calls pass straight to EOSRestApi, which delivers results to
 * listener callbacks. The municipal context and position lookups instead try an in-memory map
 * first, then DataRepository, and only then the server. Server data is saved to DataRepository and
 * usually read back from it before it is handed on. Database writes run in AsyncTask subclasses,
 * which call the listener from onPostExecute. Whether the database is trusted at all depends on it
 * holding at least one municipal context.
 */
package pt.brarotor.eos.rest;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.android.volley.Request;
import libs.com.blissapplications.android.utils.Logger;
import libs.com.blissapplications.android.utils.StringUtils;

import pt.brarotor.eos.data.database.DataRepository;
import pt.brarotor.eos.data.models.EOSAccount;
import pt.brarotor.eos.data.models.EOSBasePositionInfoData;
import pt.brarotor.eos.data.models.EOSBillingDetails;
import pt.brarotor.eos.data.models.EOSCardInfoData;
import pt.brarotor.eos.data.models.EOSCoordinate;
import pt.brarotor.eos.data.models.EOSHistoryParkingSession;
import pt.brarotor.eos.data.models.EOSMunicipalContextData;
import pt.brarotor.eos.data.models.EOSNewsChannel;
import pt.brarotor.eos.data.models.EOSNotificationsConfigList;
import pt.brarotor.eos.data.models.EOSParkingSession;
import pt.brarotor.eos.data.models.EOSPointPositionInfoData;
import pt.brarotor.eos.data.models.EOSPositionInfoData;
import pt.brarotor.eos.data.models.EOSStrippedParkingStay;
import pt.brarotor.eos.data.models.EOSVehicle;
import pt.brarotor.eos.rest.api.EOSRestApiErrorFactory;
import pt.brarotor.eos.rest.api.listeners.EOSAccountListener;
import pt.brarotor.eos.rest.api.listeners.EOSBasePositionInfoDataListener;
import pt.brarotor.eos.rest.api.listeners.EOSBillingDetailsListener;
import pt.brarotor.eos.rest.api.listeners.EOSBooleanListener;
import pt.brarotor.eos.rest.api.listeners.EOSFaresDataListener;
import pt.brarotor.eos.rest.api.listeners.EOSGeoDataListener;
import pt.brarotor.eos.rest.api.listeners.EOSListBasePositionInfoDataListener;
import pt.brarotor.eos.rest.api.listeners.EOSListMunicipalContextDataListener;
import pt.brarotor.eos.rest.api.listeners.EOSLoginListener;
import pt.brarotor.eos.rest.api.listeners.EOSMunicipalContextDataListener;
import pt.brarotor.eos.rest.api.listeners.EOSNewsArticlesListener;
import pt.brarotor.eos.rest.api.listeners.EOSNewsChannelsListener;
import pt.brarotor.eos.rest.api.listeners.EOSNotificationsMapListener;
import pt.brarotor.eos.rest.api.listeners.EOSParkingSessionHistoryListener;
import pt.brarotor.eos.rest.api.listeners.EOSParkingSessionListener;
import pt.brarotor.eos.rest.api.listeners.EOSParkingSessionRealDurationResultListener;
import pt.brarotor.eos.rest.api.listeners.EOSParkingSessionsListener;
import pt.brarotor.eos.rest.api.listeners.EOSPaymentListener;
import pt.brarotor.eos.rest.api.listeners.EOSPaymentsCardInfoListener;
import pt.brarotor.eos.rest.api.listeners.EOSSuicideNoteListener;
import pt.brarotor.eos.rest.api.listeners.EOSVehicleListener;
import pt.brarotor.eos.rest.api.listeners.EOSVehiclesListener;
import pt.brarotor.eos.rest.api.responseobjects.EOSMunicipalContextResponse;
import pt.brarotor.eos.storage.PreferencesStore;

/**
 * Singleton that forwards requests to EOSRestApi and owns four in-memory caches, which live as
 * long as the instance.
 */
public class EOSContentManager {

	/**
	 * Tag passed to every Logger call in this class.
	 */
	private static final String TAG = "EOSContentManager";

	/**
	 * Static, but only assigned in the private constructor, so it is set once getInstance has run
	 * for the first time.
	 */
	private static EOSRestApi eosRestApi;
	/**
	 * Created lazily by getInstance; the same instance is returned from then on.
	 */
	private static EOSContentManager ourInstance;
	/**
	 * Municipal context by token. Filled by getMunicipalContextData from the database or after a
	 * server fetch; an entry may hold null.
	 */
	private final Map<String, EOSMunicipalContextData> municipalContextDataMap;
	/**
	 * Position list by municipal context token. Written when the server answers NOT_MODIFIED and
	 * by addBasePositionInfoDataList; a hit here skips every database and server call.
	 */
	private final Map<String, List<EOSBasePositionInfoData>> basePositionInfoDataForMunicipalContextTokenMap;
	/**
	 * Position by its own token. The objects held here are the ones buildChildrenList links as
	 * parents and children, and getChildrenPositionsForToken reads only from this map.
	 */
	private final Map<String, EOSBasePositionInfoData> basePositionInfoDataForPositionTokenMap;
	/**
	 * Offence payment contexts by country. An empty list counts as a hit, because only a null
	 * lookup result sends the call on to the database or server.
	 */
	private final Map<String, List<EOSMunicipalContextData>> municipalContextDataForOffences;

	/**
	 * On the first call this builds the instance, which also fetches the EOSRestApi instance;
	 * every later call returns that same object.
	 */
	public static EOSContentManager getInstance() {
		if (ourInstance == null) {
			ourInstance = new EOSContentManager();
		}
		return ourInstance;
	}

	/**
	 * Fills the static API reference and creates the empty caches; nothing is loaded here.
	 */
	private EOSContentManager() {
		eosRestApi = EOSRestApi.getInstance();
		municipalContextDataMap = new HashMap<>();
		municipalContextDataForOffences = new HashMap<>();
		basePositionInfoDataForMunicipalContextTokenMap = new HashMap<>();
		basePositionInfoDataForPositionTokenMap = new HashMap<>();
	}
	/**
	 * Passes a Volley request and its retry count to EOSRestApi for token renewal.
	 */
	public void refreshToken(Request request, int retry){
		eosRestApi.refreshToken(request, retry);
	}
	public void register(String email, String password, String country, EOSAccountListener listener) {
		eosRestApi.register(email, password, country, listener);
	}

	public void login(String email, String password,
			final EOSLoginListener listener) {
		eosRestApi.login(email, password, listener);
	}

	public void logout(EOSBooleanListener listener) {
		eosRestApi.logout(listener);
	}

	public void getAccountInfo(EOSAccountListener listener) {
		eosRestApi.getAccountInfo(listener);
	}

	public void getAccount(EOSAccountListener listener) {
		eosRestApi.getAccount(listener);
	}

	public void updateAccount(EOSAccount account, EOSAccountListener listener) {
		eosRestApi.updateAccount(account, listener);
	}

	public void getPaymentsCardInfo(EOSPaymentsCardInfoListener listener) {
		eosRestApi.getPaymentsCardInfo(listener);
	}

	public void deletePaymentCard(EOSCardInfoData cardInfoData, EOSBooleanListener listener) {
		eosRestApi.deletePaymentCard(cardInfoData, listener);
	}

	public void getNotificationsConfiguration(EOSNotificationsMapListener listener) {
		eosRestApi.getNotificationsConfiguration(listener);
	}

	public void updateNotificationsConfiguration(HashMap<String, EOSNotificationsConfigList> map, EOSBooleanListener listener) {
		eosRestApi.updateNotificationsConfiguration(map, listener);
	}

	public void getVehicles(EOSVehiclesListener listener) {
		eosRestApi.getVehicles(listener);
	}

	public void addVehicle(EOSVehicle eosVehicle, EOSVehicleListener listener) {
		eosRestApi.addVehicle(eosVehicle, listener);
	}

	/**
	 * Returns at once from EOSRestApi rather than through a listener, so the value is whatever
	 * that object already holds.
	 */
	public EOSVehicle getDefaultVehicle() {
		return eosRestApi.getDefaultVehicle();
	}

	public void removeVehicle(EOSVehicle eosVehicle, EOSBooleanListener listener) {
		eosRestApi.removeVehicle(eosVehicle, listener);
	}

	public void updateVehicle(EOSVehicle eosVehicle, EOSVehicleListener listener) {
		eosRestApi.updateVehicle(eosVehicle, listener);
	}

	public void getParkingSessions(EOSParkingSessionsListener listener) {
		eosRestApi.getParkingSessions(listener);
	}

	public void deleteParkingSession(EOSParkingSession parkingSession, EOSBooleanListener listener) {
		eosRestApi.deleteParkingSession(parkingSession, listener);
	}

	/**
	 * Overload that deletes by session token when no EOSParkingSession object is at hand.
	 */
	public void deleteParkingSession(String parkingSessionToken, EOSBooleanListener listener) {
		eosRestApi.deleteParkingSession(parkingSessionToken, listener);
	}

	public EOSVehicle getVehicleFromNumber(String vehicleNumberPlate) {
		return eosRestApi.getVehicleFromNumber(vehicleNumberPlate);
	}

	/**
	 * Fare lookup for a vehicle, date and position; the overload below takes an existing parking
	 * session instead.
	 */
	public void getFares(final EOSVehicle eosVehicle, final Date date, final EOSBasePositionInfoData eosBasePositionInfoData, final EOSFaresDataListener faresDataListener) {
		eosRestApi.getFares(eosVehicle, date, eosBasePositionInfoData, faresDataListener);
	}

	public void getFares(final EOSParkingSession eosParkingSession, final EOSBasePositionInfoData eosBasePositionInfoData, final EOSFaresDataListener fareAddListener) {
		eosRestApi.getFares(eosParkingSession, eosBasePositionInfoData, fareAddListener);
	}

	/**
	 * Fares for extending a session already running, passed through unchanged.
	 */
	public void getFaresForExtendedParkingSession(EOSParkingSession parkingSession, EOSFaresDataListener listener) {
		eosRestApi.getFaresForExtendedParkingSession(parkingSession, listener);
	}

	public void startParkingSession(EOSVehicle vehicle, EOSMunicipalContextData municipalContextData, EOSBasePositionInfoData basePositionInfoData, EOSStrippedParkingStay parkingStay, EOSCoordinate coordinate, EOSParkingSessionListener listener) {
		eosRestApi.startParkingSession(vehicle, municipalContextData, basePositionInfoData, parkingStay, coordinate, listener);
	}

	public void extendParkingSession(EOSParkingSession parkingSession, EOSStrippedParkingStay parkingStay, EOSBooleanListener listener) {
		eosRestApi.extendParkingSession(parkingSession, parkingStay, listener);
	}

	public void changeCurrentPassword(String currentPassword, String newPassword, final EOSBooleanListener listener) {
		eosRestApi.changeCurrentPassword(currentPassword, newPassword, listener);
	}

	public void getBillingDetails(EOSBillingDetailsListener billingDetailsListener) {
		eosRestApi.getBillingDetails(billingDetailsListener);
	}

	public void updateBillingDetails(EOSBillingDetails eosBillingDetails, EOSBillingDetailsListener billingDetailsListener) {
		eosRestApi.updateBillingDetails(eosBillingDetails, billingDetailsListener);
	}

	public void getPaymentHistory(EOSPaymentListener listener) {
		eosRestApi.getPaymentHistory(listener);
	}

	public void getFareRealDuration(EOSParkingSession parkingSession, final EOSParkingSessionRealDurationResultListener listener) {
		eosRestApi.getFareRealDuration(parkingSession, listener);
	}

	/**
	 * Makes sure every position used by the history is stored before the history is handed on. It
	 * collects the position tokens the database lacks and fetches them in one request, which saves
	 * them. Example: sessions with tokens A, A and B, where A is stored, give the set {B} and one
	 * request. The fetched list is not passed on; the caller gets the history itself once the
	 * missing positions are stored.
	 */
	public void getParkingSessionHistory(final EOSParkingSessionHistoryListener listener) {
		eosRestApi.getParkingSessionHistory(new EOSParkingSessionHistoryListener() {
			@Override
			public void onResult(final List<EOSHistoryParkingSession> result, EOSError eosError) {
				if (eosError == null) {
					// A set, so a token shared by several sessions is requested once.
					Set<String> basePositionInfoDataTokens = new HashSet<>();
					for (EOSHistoryParkingSession parkingSession : result) {
						String positionToken = parkingSession.getPositionToken();
						EOSBasePositionInfoData basePositionInfoData = DataRepository.getInstance().findPositionByToken(positionToken);
						if (basePositionInfoData == null) {
							basePositionInfoDataTokens.add(positionToken);
						}
					}
					List<String> list = new ArrayList<>(basePositionInfoDataTokens);
					// When every position is already stored, no request is made and the history
					// goes straight back.
					if (list.isEmpty()) {
						listener.onResult(result, null);
					} else {
						getBasePositionInfoDataListByTokens(list, new EOSListBasePositionInfoDataListener() {
							@Override
							public void onResult(List<EOSBasePositionInfoData> list, EOSError eosError) {
								// Success here only means the missing positions were saved; on
								// failure the whole history is dropped and only the error is
								// returned.
								if (eosError == null) {
									listener.onResult(result, null);
								} else {
									listener.onResult(null, eosError);
								}
							}
						});
					}
				} else {
					listener.onResult(null, eosError);
				}
			}
		});
	}

	public void resetPassword(String email, EOSBooleanListener listener) {
		eosRestApi.resetPassword(email, listener);
	}

	/**
	 * Like getDefaultVehicle, returns synchronously from data EOSRestApi already holds.
	 */
	public List<EOSVehicle> getVehiclesList() {
		return eosRestApi.getVehiclesList();
	}

	public EOSVehicle getVehicle(String vehicleToken) {
		return eosRestApi.getVehicle(vehicleToken);
	}

	public String getUserSessionToken() {
		return eosRestApi.getUserSessionToken();
	}

	public String getAccountToken() {
		return eosRestApi.getAccountToken();
	}

	/**
	 * Returns every municipal context, sorted. An empty database triggers a server fetch saved by
	 * InsertMunicipalContextsAsync; otherwise the database list is read and sorted on the calling
	 * thread. The memory map is not used.
	 */
	public void getAllMunicipalContextData(final EOSListMunicipalContextDataListener listener) {

		Logger.info(TAG, "Check if there is any municipal context data available...");

		if (!areMunicipalContextDataAvailable()) {
			Logger.info(TAG, "No municipal data context");
			eosRestApi.getMunicipalContextData(new EOSGeoDataListener() {
				@Override
				public void onResult(EOSMunicipalContextResponse result, EOSError eosError) {
					// If the server returns neither an error nor a response, the listener is not
					// called.
					if (eosError != null) {
						listener.onResult(null, eosError);
					} else {
						if (result != null) {
							// needsToWrite is true, so the task saves the response when the stored
							// count differs from the response's length.
							new InsertMunicipalContextsAsync(result, null, listener, true).execute();
						}
					}
				}
			});
		} else {
			Logger.info(TAG, "There is already municipal context data available");
			List<EOSMunicipalContextData> dbList = DataRepository.getInstance().getAllMunicipalContexts();
			// Sorts in place the list returned by the repository, using EOSMunicipalContextData's
			// natural ordering.
			Collections.sort(dbList);
			listener.onResult(dbList, null);
		}
	}

	/**
	 * Looks up one municipal context in three steps: memory map, then database, then server. The
	 * database step is used only when the database already holds at least one context and also
	 * holds this token.
	 */
	public void getMunicipalContextData(final String token, final EOSMunicipalContextDataListener listener) {
		//Check if there is data in memory
		EOSMunicipalContextData eosData = municipalContextDataMap.get(token);
		if (eosData != null) {
			listener.onResult(eosData, null);
		} else {
			// True when the database holds no municipal context at all; the database lookup is
			// then skipped even for a token it might match.
			boolean refresh = !areMunicipalContextDataAvailable();
			if (DataRepository.getInstance().findMunicipalContextByToken(token) != null && !refresh) {
				//Check if there is data in DB
				EOSMunicipalContextData dbData = DataRepository.getInstance().findMunicipalContextByToken(token);
				municipalContextDataMap.put(token, dbData);
				listener.onResult(dbData, null);
			} else {
				//No data neither in memory nor in DB. Need to fetch from server
				eosRestApi.getMunicipalContextData(new EOSGeoDataListener() {
					@Override
					public void onResult(EOSMunicipalContextResponse result, EOSError eosError) {
						// The server always sends the full set of contexts, so a miss on one token
						// reloads all of them.
						if (eosError == null) {
							if (result != null) {
								// The response is saved only when its length differs from the
								// stored count. Example: 40 stored and 40 returned skips the
								// write; 0 stored and 40 returned saves all 40.
								if (DataRepository.getInstance().getAllMunicipalContexts().size() != result.result.length) {
									DataRepository.getInstance().saveMunicipalContextResponse(result);
								}
								// The value is read back from the database, not from the response.
								// If the token is not stored, null is cached and passed on with a
								// generic error. Because the map then returns null, the next call
								// fetches again.
								EOSMunicipalContextData dbData = DataRepository.getInstance().findMunicipalContextByToken(token);
								municipalContextDataMap.put(token, dbData);
								listener.onResult(dbData, dbData == null ? EOSRestApiErrorFactory.getGenericError() : null);

							}
						} else {
							HashMap<String, String> extras = new HashMap<>();
							extras.put("area", "getMunicipalContextData");
							extras.put("error", eosError.getMessage());
							extras.put("municipal token", token);
							extras.put("user_account_token", getInstance().getAccountToken());
							listener.onResult(null, eosError);
						}
					}
				});
			}
		}
	}

	/**
	 * Lists contexts for a country. There is no memory cache here, so each call reads the
	 * database, or the server when the database is empty or the by-country lookup returns null.
	 */
	public void getAllMunicipalContextsByCountry(final String country, final EOSListMunicipalContextDataListener listMunicipalContextDataListener) {
		boolean refresh = !areMunicipalContextDataAvailable();
		if (DataRepository.getInstance().findMunicipalContextsByCountry(country) != null && !refresh) {
			// The list handed back comes from findMunicipalContextsByType with the country, not
			// from the by-country lookup used in the condition.
			List<EOSMunicipalContextData> dbData = DataRepository.getInstance().findMunicipalContextsByType(country);
			listMunicipalContextDataListener.onResult(dbData, null);

		} else {
			eosRestApi.getMunicipalContextData(new EOSGeoDataListener() {
				@Override
				public void onResult(EOSMunicipalContextResponse result, EOSError eosError) {
					if (eosError == null) {
						if (result != null) {
							// Same count check as in getMunicipalContextData: a response whose
							// length equals the stored count is not written.
							if (DataRepository.getInstance().getAllMunicipalContexts().size() != result.result.length) {
								DataRepository.getInstance().saveMunicipalContextResponse(result);
							}
							List<EOSMunicipalContextData> dbData = DataRepository.getInstance().findMunicipalContextsByType(country);
							listMunicipalContextDataListener.onResult(dbData, null);
						}
					} else {
						listMunicipalContextDataListener.onResult(null, eosError);
					}
				}
			});
		}
	}

	/**
	 * Offence payment contexts per country. The lookup goes memory, then database, then server,
	 * and both the database and server results are cached by country.
	 */
	public void getMunicipalContextDataForOffencesByCountry(final String country, final EOSListMunicipalContextDataListener listMunicipalContextDataListener) {
		List<EOSMunicipalContextData> eosData = municipalContextDataForOffences.get(country);
		if (eosData != null) {
			listMunicipalContextDataListener.onResult(eosData, null);
		} else {
			boolean refresh = !areMunicipalContextDataAvailable();
			if (DataRepository.getInstance().findOffencePaymentContexts(country) != null && !refresh) {
				//Check if there is data in DB
				List<EOSMunicipalContextData> dbData = DataRepository.getInstance().findOffencePaymentContexts(country);
				// Cached even when the list is empty, so later calls for this country are served
				// from memory without asking the server.
				municipalContextDataForOffences.put(country, dbData);
				listMunicipalContextDataListener.onResult(dbData, null);

			} else {
				//No data neither in memory nor in DB. Need to fetch from server
				eosRestApi.getMunicipalContextData(new EOSGeoDataListener() {
					@Override
					public void onResult(EOSMunicipalContextResponse result, EOSError eosError) {
						if (eosError == null) {
							if (result != null) {
								if (DataRepository.getInstance().getAllMunicipalContexts().size() != result.result.length) {
									DataRepository.getInstance().saveMunicipalContextResponse(result);
								}
								List<EOSMunicipalContextData> dbData = DataRepository.getInstance().findOffencePaymentContexts(country);
								// Caches what the database holds after the optional save, which
								// can be an empty list.
								municipalContextDataForOffences.put(country, dbData);
								listMunicipalContextDataListener.onResult(dbData, null);
							}
						} else {
							listMunicipalContextDataListener.onResult(null, eosError);
						}
					}
				});
			}
		}
	}

	/**
	 * Returns all positions for a municipal context. On a memory miss it first resolves the
	 * context object, which may itself go to the server, and then asks the server for that
	 * context's positions. A non-empty answer is saved and linked by
	 * InsertBasePositionInfoDataListFromSameMunicipalContextAsync, and NOT_MODIFIED is answered
	 * from the database.
	 */
	public void getBasePositionsByMunicipalContextDataToken(final String municipalContextDataToken, final EOSListBasePositionInfoDataListener listener) {
		Logger.debug(TAG,"getBasePositionsByMunicipalContextDataToken...");
		Logger.debug(TAG,"Check if there data is memory");
		//Check if there is data in memory
		final List<EOSBasePositionInfoData> basePositionInfoList = basePositionInfoDataForMunicipalContextTokenMap.get(municipalContextDataToken);
		if (basePositionInfoList != null) {
			Logger.info(TAG,"In memory.");
			listener.onResult(basePositionInfoList, null);
		} else {
			//In case it is not in memory
			Logger.info(TAG,"Municipal token: " + municipalContextDataToken);
			// The position request needs the context object, not just its token, hence this extra
			// lookup.
			getMunicipalContextData(municipalContextDataToken, new EOSMunicipalContextDataListener() {
				@Override
				public void onResult(final EOSMunicipalContextData municipalContextDataResult, EOSError eosError) {
					// A missing context ends the call with that error, and no position request is
					// made.
					if (eosError != null) {
						HashMap<String, String> extras = new HashMap<>();
						extras.put("area", "getMunicipalContextData");
						extras.put("error message", eosError.getMessage());
						extras.put("municipal token", municipalContextDataToken);
						extras.put("user_account_token", getInstance().getAccountToken());
						Logger.error(TAG,"Error: " + eosError.getMessage());
						listener.onResult(null, eosError);
					} else {
							Logger.debug(TAG,"Check Base position info data by municipal token...");
							//have to make a request
							EOSRestApi.getInstance().getBasePositionInfoDatasByMunicipalToken(municipalContextDataResult, new EOSListBasePositionInfoDataListener() {
								@Override
								public void onResult(List<EOSBasePositionInfoData> result, EOSError eosError) {
									// An empty or null list counts as failure and returns the
									// generic error instead of an empty result.
									if (eosError == null) {
										Logger.debug(TAG,"No error. Proceed...");
										if (result != null && !result.isEmpty()) {
											Logger.info(TAG, "The result is not empty...");
											new InsertBasePositionInfoDataListFromSameMunicipalContextAsync(result, listener).execute();
										} else {
											HashMap<String, String> extras = new HashMap<>();
											extras.put("area", "getBasePositionInfoDatasByMunicipalToken");
											extras.put("error", "The result is empty or null");
											extras.put("municipal token", municipalContextDataResult.getToken());
											extras.put("user_account_token", getInstance().getAccountToken());
											Logger.info(TAG, "The result is empty or null...");
											listener.onResult(null, EOSRestApiErrorFactory.getGenericError());
										}
									} else if (eosError.getType().equals("NOT_MODIFIED")) {
										// The server reports no change, so the stored positions
										// for this context are used; they are linked and cached
										// here because no AsyncTask runs on this path.
										Logger.info(TAG, "EOSError NOT_MODIFIED");
										List<EOSBasePositionInfoData> basePositionInfoDataList = DataRepository.getInstance().findPositionsByToken(municipalContextDataToken);
										buildChildrenList(basePositionInfoDataList);
										// Cached whatever its size, unlike the AsyncTask path,
										// which caches only lists of more than one entry.
										basePositionInfoDataForMunicipalContextTokenMap.put(municipalContextDataToken, basePositionInfoDataList);
										listener.onResult(basePositionInfoDataList, null);
									} else {
										HashMap<String, String> extras = new HashMap<>();
										extras.put("area", "getBasePositionInfoDatasByMunicipalToken");
										extras.put("error message", eosError.getMessage());
										extras.put("municipal token", municipalContextDataResult.getToken());
										extras.put("user_account_token", getInstance().getAccountToken());
										Logger.error(TAG,"An error ocurred: " + eosError.getMessage());
										listener.onResult(null, eosError);
									}
								}
							});
					}
				}
			});
		}
	}

	/**
	 * Finds one position by its own token: memory map, then database, then server. Every path that
	 * succeeds leaves the position in the map, so later calls, and getChildrenPositionsForToken,
	 * can find it.
	 */
	public void getBasePositionInfoDataByToken(final String positionToken, final EOSBasePositionInfoDataListener listener) {
		// containsKey rather than a null check; every value put in this map comes from a non-null
		// object, since getToken is called on it first.
		if (basePositionInfoDataForPositionTokenMap.containsKey(positionToken)) {
			listener.onResult(basePositionInfoDataForPositionTokenMap.get(positionToken), null);
		} else {
			//Check if data is in DB.
			EOSBasePositionInfoData basePositionInfoData = DataRepository.getInstance().findPositionByToken(positionToken);
			if (basePositionInfoData != null) {
				basePositionInfoDataForPositionTokenMap.put(basePositionInfoData.getToken(), basePositionInfoData);
				listener.onResult(basePositionInfoData, null);
			} else {
				// All municipal contexts are loaded first, so the database holds them before the
				// position is saved; their result and error are not checked, and the position
				// request runs either way.
				getAllMunicipalContextData(new EOSListMunicipalContextDataListener() {
					@Override
					public void onResult(List<EOSMunicipalContextData> result, EOSError eosError) {
						EOSRestApi.getInstance().getBasePositionInfoDatasByPositionToken(positionToken, new EOSListBasePositionInfoDataListener() {
							@Override
							public void onResult(List<EOSBasePositionInfoData> result, EOSError eosError) {
								if (eosError == null) {
									if (result != null && !result.isEmpty()) {
										// Only the first returned entry is saved, even if the
										// server sends more than one.
										new InsertBasePositionInfoDataAsync(result.get(0), new EOSBasePositionInfoDataListener() {
											@Override
											public void onResult(EOSBasePositionInfoData result, EOSError eosError) {
												// The saved position is read back from the database,
												// so the object cached and returned is the stored
												// copy, not the server object.
												EOSBasePositionInfoData basePositionInfoData = DataRepository.getInstance().findPositionByToken(positionToken);
												basePositionInfoDataForPositionTokenMap.put(basePositionInfoData.getToken(), basePositionInfoData);
												listener.onResult(basePositionInfoData, null);
											}
										}).execute();
									} else {
										HashMap<String, String> extras = new HashMap<>();
										extras.put("area", "getBasePositionInfoDatasByPositionToken");
										extras.put("error", "The result is empty or null");
										extras.put("municipal token", "token");
										extras.put("user_account_token", getInstance().getAccountToken());
										Logger.error(TAG, "An error occurred on the base position info data. There are no results.");
										listener.onResult(null, EOSRestApiErrorFactory.getGenericError());
									}
								} else {
									Logger.error(TAG, "An error occurred when retrieving base position info data by position token.");
									listener.onResult(null, eosError);
								}
							}
						});
					}
				});
			}
		}
	}

	/**
	 * Fetches several positions by token and saves each under its own context token. The listener
	 * gets the server list itself, not a database read, and nothing here fills the memory maps.
	 */
	public void getBasePositionInfoDataListByTokens(final List<String> tokens, final EOSListBasePositionInfoDataListener listener) {
		EOSRestApi.getInstance().getBasePositionInfoDatasByPositionTokens(tokens, new EOSListBasePositionInfoDataListener() {
			@Override
			public void onResult(List<EOSBasePositionInfoData> result, EOSError eosError) {
				// An empty or null answer is treated as failure with the generic error, so a token
				// list that matches nothing fails the whole call.
				if (eosError == null) {
					if (result != null && !result.isEmpty()) {
						new InsertBasePositionInfoDataListAsync(result, listener).execute();
					} else {
						listener.onResult(null, EOSRestApiErrorFactory.getGenericError());
					}
				} else {
					HashMap<String, String> extras = new HashMap<>();
					extras.put("area", "getBasePositionInfoDataListByTokens");
					extras.put("tokens size", Integer.toString(tokens.size()));
					extras.put("user_account_token", getInstance().getAccountToken());
					listener.onResult(null, eosError);
				}
			}
		});
	}

	/**
	 * Reads only from memory, with no database or server fallback. It returns the children
	 * buildChildrenList attached, so the position must already be cached by
	 * getBasePositionsByMunicipalContextDataToken or getBasePositionInfoDataByToken.
	 */
	public void getChildrenPositionsForToken(String token, EOSListBasePositionInfoDataListener listener) {
		EOSBasePositionInfoData basePositionInfoData = this.basePositionInfoDataForPositionTokenMap.get(token);
		if (basePositionInfoData != null) {
			listener.onResult(basePositionInfoData.getChildren(), null);
		} else {
			HashMap<String, String> extras = new HashMap<>();
			extras.put("area", "getChildrenPositionsForToken");
			extras.put("basePositionInfoData size", Integer.toString(this.basePositionInfoDataForPositionTokenMap.size()));
			extras.put("positionToken", token);
			extras.put("user_account_token", getInstance().getAccountToken());
			listener.onResult(null, EOSRestApiErrorFactory.getGenericError());
		}
	}

	/**
	 * Fetches news channels and carries each stored last-seen date onto the fresh objects before
	 * they are saved, so a refresh keeps what the user has already seen. It then records in
	 * PreferencesStore whether any channel has updates.
	 */
	public void getNewsChannels(final EOSNewsChannelsListener listener) {
		eosRestApi.getNewsChannels(new EOSNewsChannelsListener() {
			@Override
			public void onResult(List<EOSNewsChannel> result, EOSError eosError) {
				// isUpdated is read after the stored date is copied across, so it is judged
				// against that date rather than against the bare server object.
				if (eosError == null) {
					boolean hasUpdates = false;
					for (EOSNewsChannel newsChannel : result) {
						EOSNewsChannel newsChannelDB = DataRepository.getInstance().findNewsChannelByToken(newsChannel.getToken());
						if (newsChannelDB != null) {
							newsChannel.setLastSeenDate(newsChannelDB.getLastSeenDate());
						}
						// Once any channel reports an update the flag stays true. Example: false,
						// true, false gives true.
						hasUpdates |= newsChannel.isUpdated();
					}
					DataRepository.getInstance().saveNewsChannels(result);
					PreferencesStore.getInstance().setNewsChannelUpdated(hasUpdates);
					listener.onResult(result, null);
				} else {
					listener.onResult(null, eosError);
				}
			}
		});
	}

	/**
	 * Saves one channel, then recomputes the shared updates flag over every stored channel, so
	 * marking the last updated channel as seen clears it. The loop stops at the first updated
	 * channel.
	 */
	public void updateNewsChannel(EOSNewsChannel eosNewsChannel) {
		DataRepository.getInstance().saveNewsChannel(eosNewsChannel);
		boolean hasUpdates = false;
		for (EOSNewsChannel newsChannel : DataRepository.getInstance().getNewsChannels()) {
			if (newsChannel.isUpdated()) {
				hasUpdates = true;
				break;
			}
		}
		PreferencesStore.getInstance().setNewsChannelUpdated(hasUpdates);
	}

	public void getNewsForChannel(String channelToken, EOSNewsArticlesListener listener) {
		eosRestApi.getNewsForChannel(channelToken, listener);
	}

	public void getSuicideNote(EOSSuicideNoteListener listener) {
		eosRestApi.getSuicideNote(listener);
	}

	/**
	 * The database holding at least one municipal context is the only sign of freshness used; once
	 * any context is stored, the lookup methods trust the database.
	 */
	private boolean areMunicipalContextDataAvailable() {
		return !DataRepository.getInstance().getAllMunicipalContexts().isEmpty();
	}

	/**
	 * Registers each position in the token map, then links each one to its parent found there. Two
	 * passes let a child that comes before its parent still find it. Example: [c with parent p, p]
	 * puts both in the first pass and adds c to p in the second. Parents cached by earlier calls
	 * can also receive children.
	 */
	private void buildChildrenList(List<EOSBasePositionInfoData> basePositionInfoDataList) {
		//Add the points and polygons to the Map
		for (EOSBasePositionInfoData geoData : basePositionInfoDataList) {
			basePositionInfoDataForPositionTokenMap.put(geoData.getToken(), geoData);
		}
		//Build the children lists
		for (EOSBasePositionInfoData geoData : basePositionInfoDataList) {
			String parentToken = geoData.getParentToken();
			// Entries without a parent token are top-level and get no link; a parent token missing
			// from the map is skipped.
			if (!StringUtils.isEmpty(parentToken)) {
				EOSBasePositionInfoData parent = basePositionInfoDataForPositionTokenMap.get(parentToken);
				if (parent != null) {
					parent.addChild(geoData);
				}
			}
		}
	}

	/**
	 * Stores a context's list, or merges it with the list already cached. The merge goes through a
	 * HashSet, so duplicates depend on the positions' equals and hashCode, and order is lost.
	 * Example: [a, b] merged with [b, c] gives a, b and c in set order.
	 */
	private void addBasePositionInfoDataList(String municipalContextDataToken, List<EOSBasePositionInfoData> basePositionInfoDataList) {
		if (!basePositionInfoDataForMunicipalContextTokenMap.containsKey(municipalContextDataToken)) {
			basePositionInfoDataForMunicipalContextTokenMap.put(municipalContextDataToken, basePositionInfoDataList);
		} else {
			List<EOSBasePositionInfoData> previousList = basePositionInfoDataForMunicipalContextTokenMap.get(municipalContextDataToken);
			Set<EOSBasePositionInfoData> set = new HashSet<>();
			set.addAll(previousList);
			set.addAll(basePositionInfoDataList);
			basePositionInfoDataForMunicipalContextTokenMap.put(municipalContextDataToken, new ArrayList<>(set));
		}
	}

	/**
	 * Saves the municipal context response off the main thread, then returns every stored context,
	 * sorted, to the listener on the main thread. The error field is passed through unchanged with
	 * the list.
	 */
	private class InsertMunicipalContextsAsync extends AsyncTask<Void, Void, List<EOSMunicipalContextData>> {

		private final EOSMunicipalContextResponse result;
		private final EOSError error;
		private final EOSListMunicipalContextDataListener listener;
		private final boolean needsToWrite;

		private InsertMunicipalContextsAsync(EOSMunicipalContextResponse result, EOSError error, EOSListMunicipalContextDataListener listener, boolean needsToWrite) {
			this.result = result;
			this.error = error;
			this.listener = listener;
			this.needsToWrite = needsToWrite;
		}

		@Override
		protected List<EOSMunicipalContextData> doInBackground(Void... params) {
			// Skips the write when writing is off or when the stored count already equals the
			// response length.
			if (needsToWrite && DataRepository.getInstance().getAllMunicipalContexts().size() != result.result.length) {
				DataRepository.getInstance().saveMunicipalContextResponse(result);
			}
			List<EOSMunicipalContextData> dbList = DataRepository.getInstance().getAllMunicipalContexts();
			Collections.sort(dbList);
			return dbList;
		}

		@Override
		protected void onPostExecute(List<EOSMunicipalContextData> contextData) {
			super.onPostExecute(contextData);
			listener.onResult(contextData, error);
		}
	}

	/**
	 * Saves a server list of positions that all belong to one municipal context, reads back
	 * everything stored for that context, and links and caches the list on the main thread.
	 */
	private class InsertBasePositionInfoDataListFromSameMunicipalContextAsync extends AsyncTask<Void, Void, List<EOSBasePositionInfoData>> {

		private final List<EOSBasePositionInfoData> basePositionInfoDataList;
		private final String municipalContextToken;
		private final EOSListBasePositionInfoDataListener listener;

		public InsertBasePositionInfoDataListFromSameMunicipalContextAsync(List<EOSBasePositionInfoData> basePositionInfoDataList, EOSListBasePositionInfoDataListener listener) {
			this.basePositionInfoDataList = basePositionInfoDataList;
			// The context token comes from the first entry, so the list must not be empty; the
			// only caller checks for that before creating the task.
			this.municipalContextToken = basePositionInfoDataList.get(0).getContextToken();
			this.listener = listener;
		}

		/**
		 * Points and polygons are saved by separate repository calls, so the list is split by
		 * subtype first; entries of neither subtype are not saved.
		 */
		@Override
		protected List<EOSBasePositionInfoData> doInBackground(Void... params) {
			List<EOSPointPositionInfoData> pointPositionInfoDataList = new ArrayList<>();
			List<EOSPositionInfoData> positionInfoDataList = new ArrayList<>();
			//Split point and polygon
			for (EOSBasePositionInfoData basePositionInfoData : basePositionInfoDataList) {
				if (basePositionInfoData instanceof EOSPointPositionInfoData) {
					EOSPointPositionInfoData point = (EOSPointPositionInfoData) basePositionInfoData;
					pointPositionInfoDataList.add(point);
				} else if (basePositionInfoData instanceof EOSPositionInfoData) {
					EOSPositionInfoData polygon = (EOSPositionInfoData) basePositionInfoData;
					positionInfoDataList.add(polygon);
				}
			}
			// The context is read from the database and passed with each save, so it must already
			// be stored; getMunicipalContextData, called earlier in the chain, makes sure of that.
			EOSMunicipalContextData municipalContextData = DataRepository.getInstance().findMunicipalContextByToken(municipalContextToken);
			//Save point position info data in db
			DataRepository.getInstance().savePointPositions(municipalContextData, pointPositionInfoDataList.toArray(new EOSPointPositionInfoData[pointPositionInfoDataList.size()]));
			//Save position info data in db
			DataRepository.getInstance().savePositions(municipalContextData, positionInfoDataList.toArray(new EOSPositionInfoData[positionInfoDataList.size()]));
			//Get all from DB
			// The list is read back from the database, so it also holds entries stored earlier for
			// this context. It gets parent and child links on the main thread, in onPostExecute,
			// because the map of positions by token is read and written there.
			return DataRepository.getInstance().findPositionsByToken(municipalContextToken);
		}

		/**
		 * Runs on the main thread, where the position maps are read and written.
		 */
		@Override
		protected void onPostExecute(List<EOSBasePositionInfoData> contextData) {
			super.onPostExecute(contextData);
			buildChildrenList(contextData);
			// Only lists with more than one entry are cached by context. Example: a single stored
			// position is linked and returned, but the next call for that context goes back to the
			// server.
			if (contextData.size() > 1) {
				addBasePositionInfoDataList(municipalContextToken, contextData);
			}
			listener.onResult(contextData, null);

		}
	}

	/**
	 * Saves each position under its own context token, so the list may mix contexts, and returns
	 * the input list unchanged.
	 */
	private class InsertBasePositionInfoDataListAsync extends AsyncTask<Void, Void, List<EOSBasePositionInfoData>> {

		private final List<EOSBasePositionInfoData> basePositionInfoDataList;
		private final EOSListBasePositionInfoDataListener listener;

		public InsertBasePositionInfoDataListAsync(List<EOSBasePositionInfoData> basePositionInfoDataList, EOSListBasePositionInfoDataListener listener) {
			this.basePositionInfoDataList = basePositionInfoDataList;
			this.listener = listener;
		}

		@Override
		protected List<EOSBasePositionInfoData> doInBackground(Void... params) {
			for (EOSBasePositionInfoData basePositionInfoData : basePositionInfoDataList) {
				DataRepository.getInstance().savePosition(basePositionInfoData.getContextToken(), basePositionInfoData);
			}
			return basePositionInfoDataList;
		}

		@Override
		protected void onPostExecute(List<EOSBasePositionInfoData> contextData) {
			super.onPostExecute(contextData);
			listener.onResult(contextData, null);
		}
	}

	/**
	 * Saves a single position under its context token and passes the same object to the listener.
	 */
	private class InsertBasePositionInfoDataAsync extends AsyncTask<Void, Void, EOSBasePositionInfoData> {

		private final EOSBasePositionInfoData basePositionInfoData;
		private final EOSBasePositionInfoDataListener listener;

		public InsertBasePositionInfoDataAsync(EOSBasePositionInfoData basePositionInfoData, EOSBasePositionInfoDataListener listener) {
			this.basePositionInfoData = basePositionInfoData;
			this.listener = listener;
		}

		@Override
		protected EOSBasePositionInfoData doInBackground(Void... params) {
			DataRepository.getInstance().savePosition(basePositionInfoData.getContextToken(), basePositionInfoData);
			return basePositionInfoData;
		}

		/**
		 * The listener is always told of success, since the save reports no error back to this
		 * task.
		 */
		@Override
		protected void onPostExecute(EOSBasePositionInfoData contextData) {
			super.onPostExecute(contextData);
			listener.onResult(contextData, null);
		}
	}
}
