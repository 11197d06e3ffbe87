/*
 * Declares the Retrofit contract for the back end's REST calls. Each method maps to one relative
 * path, and most put a session token in the first path segment, followed by keys such as cle,
 * numCopro or numCompte. RetrofitManager turns this interface into the shared serviceJson proxy,
 * and callers run each returned Call with execute or enqueue. Reads use GET and carry every
 * argument in the path. Writes use POST with a Gson-serialized JSON body or a multipart body. Each
 * reply is decoded into the Wrapper type named in the signature.
 */
package com.example.gimini.network

import com.example.gimini.entity.Agenda
import com.example.gimini.entity.ArchiPdf
import com.example.gimini.entity.Authentification
import com.example.gimini.entity.BilanDetailCompte
import com.example.gimini.entity.BilanSyndicat
import com.example.gimini.entity.BlocNote
import com.example.gimini.entity.Cabinet
import com.example.gimini.entity.CheckSmartphone
import com.example.gimini.entity.Coproprietaire
import com.example.gimini.entity.Dataserv
import com.example.gimini.entity.DateCle
import com.example.gimini.entity.Demande
import com.example.gimini.entity.DemandeEvenement
import com.example.gimini.entity.DetailImmeuble
import com.example.gimini.entity.Devis
import com.example.gimini.entity.Document
import com.example.gimini.entity.DocumentLien
import com.example.gimini.entity.EtatArchive
import com.example.gimini.entity.EtatDepense
import com.example.gimini.entity.Evenement
import com.example.gimini.entity.Immeuble
import com.example.gimini.entity.Intervenant
import com.example.gimini.entity.Intervention
import com.example.gimini.entity.IsRegroup
import com.example.gimini.entity.Locataire
import com.example.gimini.entity.Lot
import com.example.gimini.entity.PostDataserv
import com.example.gimini.entity.PostPhoto
import com.example.gimini.entity.Proprietaire
import com.example.gimini.entity.Signalement
import com.example.gimini.entity.Sinistre
import com.example.gimini.entity.SituationProprietaire
import com.example.gimini.entity.SoldeCopro
import com.example.gimini.entity.SuiviSinistre
import com.example.gimini.entity.Travaux
import com.example.gimini.entity.Utilisateur
import com.example.gimini.entity.VerifySmartphone
import com.example.gimini.entity.Wrapper

import java.util.ArrayList

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path

/*
*  Chaque appel retourne d'abord un wrapper
*  puis l'objet java decrit dans la reponse
* */

interface HttpBinServiceJson {

        @POST("checkSmartphone/")
        fun checkSmartphone(@Body checkSmartphone: CheckSmartphone?): Call<Wrapper<Dataserv>>

        /**
         * The token uses encoded=true, like every path value here except those of
         * getTokenFromAuthSyndic. Retrofit then leaves '/' and '%' unescaped, so a token
         * containing '/' adds path segments and any '%XX' is taken as already encoded. Callers
         * must pass values that are ready for the URL.
         */
        @POST("putDataserv/{token}")
        fun putDataserv(@Path(value="token", encoded=true) token: String, @Body postDataserv: PostDataserv?): Call<Wrapper<Dataserv>>

        /**
         * The segments keep a fixed order: with token T and cle C, the request goes to
         * getDetailImmeuble/T/C, appended to the base URL.
         */
        @GET("getDetailImmeuble/{token}/{cle}")
        fun getDetailImmeuble(@Path(value="token", encoded=true) token: String, @Path(value="cle", encoded=true) cle: String): Call<Wrapper<DetailImmeuble>>

        /**
         * The template keeps its trailing slash, so token T yields getAgenda/T/. getListeSyndicats
         * and checkSmartphone end in a slash the same way.
         */
        @GET("getAgenda/{token}/")
        fun getAgenda(@Path(value="token", encoded=true) token: String): Call<Wrapper<ArrayList<Agenda>>>

        @POST("putPhoto/{token}")
        @Multipart
        fun putPhoto(@Path(value="token", encoded=true) token: String, @Part file: MultipartBody.Part, @Part("description") requestBody: RequestBody?): Call<Wrapper<Dataserv>>

        @POST("putPhotos/{token}")
        fun putPhotos(@Path(value="token", encoded=true) token: String, @Body multipartBody: MultipartBody): Call<Wrapper<Dataserv>>

        /**
         * Gson writes the list as one JSON array of PostPhoto objects, and an empty list is still
         * sent as an empty array.
         */
        @POST("putPhotosEncode/{token}")
        fun putPhotosEncode(@Path(value="token", encoded=true) token: String, @Body postPhotos: ArrayList<PostPhoto>): Call<Wrapper<Dataserv>>

        /**
         * No token is in the path; the identifying data goes in the VerifySmartphone body, which
         * must be non-null when the call runs.
         */
        @POST("revoquerLicence")
        fun revoquerLicence(@Body phone_token: VerifySmartphone?): Call<Wrapper<Dataserv>>

        @GET("getIsRegroup/{token}/{cle}")
        fun getIsRegroup(@Path(value="token", encoded=true) token: String, @Path(value="cle", encoded=true) cle: String): Call<Wrapper<IsRegroup>>

        /**
         * ext is a third path segment after cle. getDocument has the same shape and returns the
         * same DocumentLien result.
         */
        @GET("getArchiPdf/{token}/{cle}/{ext}")
        fun getArchiPdf(@Path(value="token", encoded=true) token: String, @Path(value="cle", encoded=true) cle: String, @Path(value="ext", encoded=true) ext: String): Call<Wrapper<DocumentLien>>

        /**
         * Sends four path segments in the order token, cle, numCompte, lettree. lettree is passed
         * as a string, so the caller chooses its text form.
         */
        @GET("getDetailCompte/{token}/{cle}/{numCompte}/{lettree}")
        fun getDetailCompte(@Path(value="token", encoded=true) token: String, @Path(value="cle", encoded=true) cle: String, @Path(value="numCompte", encoded=true) numCompte: String, @Path(value="lettree", encoded=true) lettree: String): Call<Wrapper<ArrayList<BilanDetailCompte>>>

        @GET("getDetailCompteTravaux/{token}/{cle}/{numCompte}")
        fun getDetailCompteTravaux(@Path(value="token", encoded=true) token: String, @Path(value="cle", encoded=true) cle: String, @Path(value="numCompte", encoded=true) numCompte: String): Call<Wrapper<ArrayList<BilanDetailCompte>>>

        @GET("getDetailListeComptes/{token}/{cle}/{numCompte}")
        fun getDetailListeComptes(@Path(value="token", encoded=true) token: String, @Path(value="cle", encoded=true) cle: String, @Path(value="numCompte", encoded=true) numCompte: String): Call<Wrapper<ArrayList<BilanSyndicat>>>

        @GET("getDocument/{token}/{cle}/{ext}")
        fun getDocument(@Path(value="token", encoded=true) token: String, @Path(value="cle", encoded=true) cle: String, @Path(value="ext", encoded=true) ext: String): Call<Wrapper<DocumentLien>>

        @GET("getEtatDepenses/{token}/{cle}/{dateDebutExercice}")
        fun getEtatDepenses(@Path(value="token", encoded=true) token: String, @Path(value="cle", encoded=true) cle: String, @Path(value="dateDebutExercice", encoded=true) dateDebutExercice: String): Call<Wrapper<ArrayList<EtatDepense>>>

        /**
         * Keyed by numCopro and numTravail rather than by cle. getEtatDepenses, by contrast, takes
         * cle and a dateDebutExercice string.
         */
        @GET("getEtatDepensesTravaux/{token}/{numCopro}/{numTravail}")
        fun getEtatDepensesTravaux(@Path(value="token", encoded=true) token: String, @Path(value="numCopro", encoded=true) numCopro: String, @Path(value="numTravail", encoded=true) numTravail: String): Call<Wrapper<ArrayList<EtatDepense>>>

        @GET("getListeArchives/{token}/{cle}")
        fun getListeArchives(@Path(value="token", encoded=true) token: String, @Path(value="cle", encoded=true) cle: String): Call<Wrapper<ArrayList<EtatArchive>>>

        /**
         * With the default empty cle, token T gives getListeCoproprietaires/T/ with an empty last
         * segment. Retrofit accepts empty path values and rejects only null ones.
         */
        @GET("getListeCoproprietaires/{token}/{cle}")
        fun getListeCoproprietaires(@Path(value="token", encoded=true) token: String, @Path(value="cle", encoded=true) cle: String = ""): Call<Wrapper<ArrayList<Coproprietaire>>>

        @GET("getListeDateCle/{token}")
        fun getListeDateCle(@Path(value="token", encoded=true) token: String): Call<Wrapper<ArrayList<DateCle>>>

        @GET("getListeDocumentsSansDroits/{token}/{cle}")
        fun getListeDocumentsSansDroits(@Path(value="token", encoded=true) token: String, @Path(value="cle", encoded=true) cle: String): Call<Wrapper<ArrayList<Document>>>

        @GET("getListeEcheancesTravaux/{token}/{numCopro}/{numTravail}")
        fun getListeEcheancesTravaux(@Path(value="token", encoded=true) token: String, @Path(value="numCopro", encoded=true) numCopro: String, @Path(value="numTravail", encoded=true) numTravail: String): Call<Wrapper<ArrayList<Travaux>>>

        @GET("getListeLocataires/{token}/{cle}")
        fun getListeLocataires(@Path(value="token", encoded=true) token: String, @Path(value="cle", encoded=true) cle: String): Call<Wrapper<ArrayList<Locataire>>>

        @GET("getListeProprietaires/{token}")
        fun getListeProprietaires(@Path(value="token", encoded=true) token: String?): Call<Wrapper<ArrayList<Proprietaire>>>

        @GET("getListeSinistres/{token}/{cle}")
        fun getListeSinistres(@Path(value="token", encoded=true) token: String, @Path(value="cle", encoded=true)cle: String): Call<Wrapper<ArrayList<Sinistre>>>

        @GET("getListeSyndicats/{token}/")
        fun getListeSyndicats(@Path(value="token", encoded=true) token: String): Call<Wrapper<ArrayList<Immeuble>>>

        @GET("getListeTiersComplet/{token}")
        fun getListeTiersComplet(@Path(value="token", encoded=true) token: String): Call<Wrapper<ArrayList<Intervenant>>>

        @GET("getListeTravaux/{token}/{cle}")
        fun getListeTravaux(@Path(value="token", encoded=true) token: String, @Path(value="cle", encoded=true) cle: String): Call<Wrapper<ArrayList<Travaux>>>

        /**
         * Both trailing segments default to empty, so a call with only token T requests
         * getListeUrgencesComplet/T//.
         */
        @GET("getListeUrgencesComplet/{token}/{cle}/{gestionnaire}")
        fun getListeUrgencesComplet(@Path(value="token", encoded=true) token: String, @Path(value="cle", encoded=true) cle: String = "", @Path(value="gestionnaire", encoded=true) gestionnaire: String = ""): Call<Wrapper<ArrayList<Evenement>>>

        @GET("getCompteCoproprietaire/{token}/{cle}")
        fun getCompteCoproprietaire(@Path(value="token", encoded=true) token: String?, @Path(value="cle", encoded=true) cle: String): Call<Wrapper<ArrayList<BilanDetailCompte>>>

        @GET("getBilanSyndicat/{token}/{cle}")
        fun getBilanSyndicat(@Path(value="token", encoded=true) token: String?, @Path(value="cle", encoded=true) cle: String): Call<Wrapper<ArrayList<BilanSyndicat>>>

        @GET("getSuiviSinistre/{token}/{numSinistre}")
        fun getSuiviSinistre(@Path(value="token", encoded=true) token: String, @Path(value="numSinistre", encoded=true) numSinistre: String): Call<Wrapper<ArrayList<SuiviSinistre>>>

        @GET("getListeSignalementsComplet/{token}/{cle}")
        fun getListeSignalementsComplet(@Path(value="token", encoded=true) token: String?, @Path(value="cle", encoded=true) cle: String = ""): Call<Wrapper<ArrayList<Signalement>>>

        /**
         * putIntervention and putDevis post the same Demande body type to different endpoints,
         * with the token in the path.
         */
        @POST("putIntervention/{token}")
        fun putIntervention(@Path(value="token", encoded=true) token: String, @Body demande: Demande?): Call<Wrapper<Dataserv>>

        @POST("putDevis/{token}")
        fun putDevis(@Path(value="token", encoded=true) token: String, @Body demande: Demande?): Call<Wrapper<Dataserv>>

        /**
         * Takes three segments, token, cle and numDevis; the nullable token must still be set
         * before the call runs.
         */
        @GET("getSuiviDevis/{token}/{cle}/{numDevis}")
        fun getSuiviDevis(@Path(value="token", encoded=true) token: String?, @Path(value="cle", encoded=true) cle: String, @Path(value="numDevis", encoded=true) numDevis: String): Call<Wrapper<ArrayList<Devis>>>

        @GET("getSuiviIntervention/{token}/{cle}/{numInterv}")
        fun getSuiviIntervention(@Path(value="token", encoded=true) token: String, @Path(value="cle", encoded=true) cle: String, @Path(value="numInterv", encoded=true) numInterv: String): Call<Wrapper<ArrayList<Intervention>>>

        /**
         * The only method without encoded=true. Retrofit percent-escapes identifiant and password,
         * so a '/' in either becomes %2F and stays inside one segment. Both values end up in the
         * request URL.
         */
        @GET("getTokenFromAuthSyndic/{identifiant}/{password}")
        fun getTokenFromAuthSyndic(@Path(value="identifiant") identifiant: String, @Path(value="password") password: String): Call<Wrapper<ArrayList<Authentification>>>

        // typeCabinet vaut "COPRO" par defaut
        @GET("putOrdre/{token}/{numCopro}/{typeCabinet}")
        fun putOrdre(@Path(value="token", encoded=true) token: String?, @Path(value="numCopro", encoded=true) numCopro: String, @Path(value="typeCabinet", encoded=true) typeCabinet: String = "COPRO"): Call<Wrapper<Dataserv>>

        /**
         * The placeholder stays {cle} while the Kotlin parameter is named numCopro. Retrofit binds
         * values by the annotation's value, not by the parameter name.
         */
        @GET("getSoldeCopro/{token}/{cle}")
        fun getSoldeCopro(@Path(value="token", encoded=true) token: String?, @Path(value="cle", encoded=true) numCopro: String): Call<Wrapper<SoldeCopro>>

        /**
         * Binds numProprietaire to {cle} in the same way and decodes into the same SoldeCopro type
         * as getSoldeCopro.
         */
        @GET("getSoldeProprietaire/{token}/{cle}")
        fun getSoldeProprietaire(@Path(value="token", encoded=true) token: String?, @Path(value="cle", encoded=true) numProprietaire: String): Call<Wrapper<SoldeCopro>>

        /**
         * Keyed by udid alone, with no token segment. It returns a single Authentification, where
         * getTokenFromAuthSyndic returns a list.
         */
        @GET("getSmartphoneRegistered/{udid}")
        fun getSmartphoneRegistered(@Path(value="udid", encoded=true) udid: String?): Call<Wrapper<Authentification>>

        /**
         * The token goes in the path and the DemandeEvenement goes in the JSON body; both must be
         * non-null when the call runs.
         */
        @POST("putAppelEvenement/{token}")
        fun putAppelEvenement(@Path(value="token", encoded=true) token: String?, @Body demandeEvenement: DemandeEvenement?): Call<Wrapper<Dataserv>>

        @GET("getListeCabinets/{token}")
        fun getListeCabinets(@Path(value="token", encoded=true) token: String?): Call<Wrapper<ArrayList<Cabinet>>>

        /**
         * The cle default is empty, so token T alone gives getBlocNoteGimini/T/. getListeArchiPdf
         * and getListeSignalementsComplet default cle in the same way.
         */
        @GET("getBlocNoteGimini/{token}/{cle}")
        fun getBlocNoteGimini(@Path(value="token", encoded=true) token: String, @Path(value="cle", encoded=true) cle:String= ""): Call<Wrapper<BlocNote>>

        @GET("getListeLotsParCopro/{token}/{cle}")
        fun getListeLotsParCopro(@Path(value="token", encoded=true) token: String?, @Path(value="cle", encoded=true) cle: String): Call<Wrapper<ArrayList<Lot>>>

        @GET("getListeContratsAvecTiers/{token}/{cle}")
        fun getListeContratsAvecTiers(@Path(value="token", encoded=true) token: String?, @Path(value="cle", encoded=true) cle: String?): Call<Wrapper<ArrayList<Intervenant>>>

        @GET("getListeArchiPdf/{token}/{cle}")
        fun getListeArchiPdf(@Path(value="token", encoded=true) token: String?, @Path(value="cle", encoded=true) cle: String=""): Call<Wrapper<ArrayList<ArchiPdf>>>

        @GET("getEtatArchive/{token}/{cle}")
        fun getEtatArchive(@Path(value="token", encoded=true) token: String?, @Path(value="cle", encoded=true) cle: String?): Call<Wrapper<DocumentLien>>

        @GET("getListeUtilisateursGimini/{token}")
        fun getListeUtilisateursGimini(@Path(value="token", encoded=true) token: String?): Call<Wrapper<ArrayList<Utilisateur>>>

        /**
         * All three segments are nullable in Kotlin, yet each must be non-null at call time;
         * isRegroup goes into the path as text.
         */
        @GET("getSituationProprietaire2/{token}/{cle}/{isRegroup}")
        fun getSituationProprietaire2(@Path(value="token", encoded=true) token: String?, @Path(value="cle", encoded=true) cle: String?, @Path(value="isRegroup", encoded=true) isRegroup: String?): Call<Wrapper<ArrayList<SituationProprietaire>>>

        @GET("getListeLotsSyndicat/{token}/{cle}")
        fun getListeLotsSyndicat(
                @Path(value = "token", encoded = true) token: String?,
                @Path(value = "cle", encoded = true) cle: String?): Call<Wrapper<ArrayList<Lot>>>

        /**
         * The endpoint path ends in Test although the method name does not, so callers of
         * verifySmartphoneRegistered reach verifySmartphoneRegisteredTest.
         */
        @POST("verifySmartphoneRegisteredTest/{token}")
        fun verifySmartphoneRegistered(@Path(value="token", encoded=true) token: String?, @Body verifySmartphone: VerifySmartphone?): Call<Wrapper<Dataserv>>

}
