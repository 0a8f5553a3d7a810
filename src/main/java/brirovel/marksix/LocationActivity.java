/*
 * Shows a Google map filled with a fixed set of titled markers, each with an address snippet and
 * one of several drawable icons, and moves the camera toward the device's last known position when
 * coarse location permission is held. onCreate inflates the layout, pads it for window insets on
 * new API levels, checks or requests the permission, asks the map fragment for its map
 * asynchronously and logs a view event. onMapReady stores the map, tries to enable the location
 * layer, sets the zoom and adds every marker. The fields mMap and permissionGranted are shared
 * state: enableMyLocation acts only when both are set, and it is called from the map callback and
 * from the permission result, so whichever of the two arrives last turns the layer on.
 */
package brirovel.marksix;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.analytics.FirebaseAnalytics;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;

/**
 * Acts as the map callback target and as the my-location button listener, so the same activity
 * instance is passed to getMapAsync and to setOnMyLocationButtonClickListener.
 */
public class LocationActivity extends AppCompatActivity implements
        OnMapReadyCallback, GoogleMap.OnMyLocationButtonClickListener {
    /**
     * Null until onMapReady runs, so any code that reaches the map before that callback must
     * tolerate null, as enableMyLocation does.
     */
    private GoogleMap mMap;
    /**
     * Gates the diagnostic prints and stack traces; nothing in this class changes it from false.
     */
    private boolean debugEnabled = false;
    /**
     * Set to true either in onCreate when the permission is already held or in
     * onRequestPermissionsResult when the user grants it; it is never reset to false here.
     */
    private boolean permissionGranted = false;
    /**
     * Created in onCreate and used once there to record that the map screen was opened.
     */
    private FirebaseAnalytics analytics ;

    /**
     * Runs once the fragment's map is ready; if the permission answer came earlier, the
     * enableMyLocation call here is the one that actually turns the layer on.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Get the current location of the device and set the position of the map.
        mMap = googleMap;
        // Registered before markers are added so the button click handler is in place as soon as
        // the layer is enabled.
        mMap.setOnMyLocationButtonClickListener(this);
        // Must come after mMap is assigned, because enableMyLocation returns without doing
        // anything while mMap is null.
        enableMyLocation();

        // zoomTo changes only the zoom level and keeps the current target; it is issued after the
        // camera update that enableMyLocation may already have started.
        mMap.moveCamera(CameraUpdateFactory.zoomTo(12));

        // Each marker takes a position as latitude then longitude, a title shown in its info
        // window, a snippet shown beneath the title, and an icon loaded from a drawable resource;
        // this pattern repeats for every entry below.
        mMap.addMarker(new MarkerOptions().position(new LatLng(22.283718, 114.130323)).title("西區卑路乍街").snippet("堅尼地城卑路乍街35號A翡翠閣地下7A及8-17號舖").icon(BitmapDescriptorFactory.fromResource(R.drawable.hkjc)));
        mMap.addMarker(new MarkerOptions().position(new LatLng(22.287193, 114.136393)).title("西區屈地街").snippet("石塘咀屈地街3-7號光前大廈地下4號舖").icon(BitmapDescriptorFactory.fromResource(R.drawable.hkjc)));
        mMap.addMarker(new MarkerOptions().position(new LatLng(22.288270, 114.144604)).title("西區德輔道西").snippet("西營盤干諾道西118號地下6-8號舖").icon(BitmapDescriptorFactory.fromResource(R.drawable.hkjc)));
        mMap.addMarker(new MarkerOptions().position(new LatLng(22.285670 , 114.148379)).title("上環水坑口街").snippet("上環水坑口街9號寶泰大廈地下5號舖").icon(BitmapDescriptorFactory.fromResource(R.drawable.hkjc)));
        // Uses the hkjcstar drawable instead of hkjc; the icon resource is the only per-marker
        // variation besides position and text.
        mMap.addMarker(new MarkerOptions().position(new LatLng(22.287477, 114.150077)).title("上環干諾道西").snippet("上環干諾道西3號億利商業大廈地下D - F及G1舖").icon(BitmapDescriptorFactory.fromResource(R.drawable.hkjcstar)));
        mMap.addMarker(new MarkerOptions().position(new LatLng(22.285994, 114.154951)).title("中環干諾道中").snippet("中環干諾道中64號廠商會大廈地下A1").icon(BitmapDescriptorFactory.fromResource(R.drawable.hkjc)));
        // Uses the hkjc1 drawable, the only entry here with that icon.
        mMap.addMarker(new MarkerOptions().position(new LatLng(22.281726, 114.156076)).title("中環士丹利街").snippet("中環士丹利街10-12號地下至三樓2號舖").icon(BitmapDescriptorFactory.fromResource(R.drawable.hkjc1)));
        mMap.addMarker(new MarkerOptions().position(new LatLng(22.275233, 114.172406)).title("灣仔春園街").snippet("灣仔春園街59-65號新春園大廈地下A至D舖").icon(BitmapDescriptorFactory.fromResource(R.drawable.hkjc)));
        mMap.addMarker(new MarkerOptions().position(new LatLng(22.278585, 114.173731)).title("灣仔謝斐道").snippet("灣仔謝斐道130號建利大廈地下").icon(BitmapDescriptorFactory.fromResource(R.drawable.hkjc)));
        mMap.addMarker(new MarkerOptions().position(new LatLng(22.277747, 114.177424)).title("灣仔軒尼詩道").snippet("灣仔軒尼詩道298號廣生行大廈地下A3鋪").icon(BitmapDescriptorFactory.fromResource(R.drawable.hkjc)));
        mMap.addMarker(new MarkerOptions().position(new LatLng(22.278990, 114.183244)).title("銅鑼灣波斯富街").snippet("銅鑼灣波斯富街78-82號麗園大廈地下及1樓").icon(BitmapDescriptorFactory.fromResource(R.drawable.hkjc)));
        mMap.addMarker(new MarkerOptions().position(new LatLng(22.281293, 114.183186)).title("銅鑼灣謝斐道").snippet("銅鑼灣謝斐道501-515號美漢大廈地下及1樓").icon(BitmapDescriptorFactory.fromResource(R.drawable.hkjc)));
        mMap.addMarker(new MarkerOptions().position(new LatLng(22.269740, 114.185275)).title("跑馬地藍塘道").snippet("跑馬地藍塘道12-22號友誼大廈地下").icon(BitmapDescriptorFactory.fromResource(R.drawable.hkjc)));
        mMap.addMarker(new MarkerOptions().position(new LatLng(22.289438, 114.193928)).title("北角電氣道").snippet("北角電氣道276-280號華凱大廈地下及1樓").icon(BitmapDescriptorFactory.fromResource(R.drawable.hkjc)));
        mMap.addMarker(new MarkerOptions().position(new LatLng(22.291920, 114.201838)).title("北角馬寶道").snippet("北角馬寶道76號華禮大廈地下 ").icon(BitmapDescriptorFactory.fromResource(R.drawable.hkjc)));
        mMap.addMarker(new MarkerOptions().position(new LatLng(22.285721, 114.211292)).title("鰂魚涌英皇道").snippet("鰂魚涌英皇道989號新威園地下及2樓A2舖").icon(BitmapDescriptorFactory.fromResource(R.drawable.hkjc)));
        mMap.addMarker(new MarkerOptions().position(new LatLng(22.278618, 114.226132)).title("筲箕灣道").snippet("筲箕灣道334-338號華寶大廈地下").icon(BitmapDescriptorFactory.fromResource(R.drawable.hkjc)));
        mMap.addMarker(new MarkerOptions().position(new LatLng(22.278450, 114.228674)).title("筲箕灣寶文街").snippet("筲箕灣寶文街2號海峰中心地舖5-6號及1樓").icon(BitmapDescriptorFactory.fromResource(R.drawable.hkjc)));
        mMap.addMarker(new MarkerOptions().position(new LatLng(22.267493, 114.243502)).title("柴灣常安街").snippet("柴灣常安街77號發達中心地下至3樓").icon(BitmapDescriptorFactory.fromResource(R.drawable.hkjc)));
        mMap.addMarker(new MarkerOptions().position(new LatLng(22.249430, 114.148057)).title("香港仔田灣").snippet("香港仔田灣石排灣道56-62號仁勝大廈地下").icon(BitmapDescriptorFactory.fromResource(R.drawable.hkjc)));
        mMap.addMarker(new MarkerOptions().position(new LatLng(22.297506 , 114.171069)).title("尖沙咀漢口道").snippet("尖沙咀漢口道39-41號麥仕維中心地下").icon(BitmapDescriptorFactory.fromResource(R.drawable.hkjcstar)));
        mMap.addMarker(new MarkerOptions().position(new LatLng(22.298587 , 114.174122)).title("尖沙咀寶勒巷").snippet("尖沙咀寶勒巷2-4號金帝行地下及1樓").icon(BitmapDescriptorFactory.fromResource(R.drawable.hkjc)));
        mMap.addMarker(new MarkerOptions().position(new LatLng(22.300411 , 114.178528)).title("尖沙咀東").snippet("尖沙咀科學館道14號新文華商業中心地下86號舖").icon(BitmapDescriptorFactory.fromResource(R.drawable.hkjc)));
        mMap.addMarker(new MarkerOptions().position(new LatLng(22.305377 , 114.168542)).title("佐敦道").snippet("油麻地佐敦道48-50號可群大廈地下").icon(BitmapDescriptorFactory.fromResource(R.drawable.hkjc)));
        mMap.addMarker(new MarkerOptions().position(new LatLng(22.308301, 114.170010)).title("油麻地上海街").snippet("油麻地上海街213-219號及223-225號地下").icon(BitmapDescriptorFactory.fromResource(R.drawable.hkjc)));
        mMap.addMarker(new MarkerOptions().position(new LatLng(22.313577, 114.170055)).title("油麻地砵蘭街").snippet("油麻地砵蘭街62-66號昌威大廈地下").icon(BitmapDescriptorFactory.fromResource(R.drawable.hkjc)));
        mMap.addMarker(new MarkerOptions().position(new LatLng(22.321271, 114.161174)).title("大角咀埃華街").snippet("大角咀埃華街79-83號大眾樓地下").icon(BitmapDescriptorFactory.fromResource(R.drawable.hkjc)));
        mMap.addMarker(new MarkerOptions().position(new LatLng(22.314652, 114.167100)).title("旺角登打士街").snippet("旺角登打士街2-6號寶亨大廈地下").icon(BitmapDescriptorFactory.fromResource(R.drawable.hkjc)));
        mMap.addMarker(new MarkerOptions().position(new LatLng(22.319411, 114.168813)).title("旺角亞皆老街").snippet("旺角亞皆老街45號雅佳樓地下、1樓及2樓").icon(BitmapDescriptorFactory.fromResource(R.drawable.hkjc)));
        mMap.addMarker(new MarkerOptions().position(new LatLng(22.315817, 114.170366)).title("旺角彌敦中心").snippet("旺角彌敦道580號彌敦中心地下G3A號舖、閣樓、1樓及2樓").icon(BitmapDescriptorFactory.fromResource(R.drawable.hkjc)));
        mMap.addMarker(new MarkerOptions().position(new LatLng(22.319501, 114.165726)).title("旺角塘尾道").snippet("旺角塘尾道27-41號百勝大廈地下及1樓").icon(BitmapDescriptorFactory.fromResource(R.drawable.hkjc)));
        mMap.addMarker(new MarkerOptions().position(new LatLng(22.316034, 114.171872)).title("旺角花園街").snippet("旺角花園街2-16號好景商業大廈地下25號舖").icon(BitmapDescriptorFactory.fromResource(R.drawable.hkjc)));
        mMap.addMarker(new MarkerOptions().position(new LatLng(22.324865, 114.167978)).title("太子彌敦道").snippet("太子彌敦道763-767號新望大廈地下及1樓B舖").icon(BitmapDescriptorFactory.fromResource(R.drawable.hkjc)));
        mMap.addMarker(new MarkerOptions().position(new LatLng(22.327286, 114.166385)).title("太子長沙灣道").snippet("太子長沙灣道31-35號鴻運大廈地下").icon(BitmapDescriptorFactory.fromResource(R.drawable.hkjc)));
        // The title and snippet strings are passed to the marker exactly as written, so any
        // character references inside them are shown as literal text.
        mMap.addMarker(new MarkerOptions().position(new LatLng(22.329807, 114.161617)).title("深水&#22487;汝州街").snippet("深水&#22487;汝州街251-255號地下").icon(BitmapDescriptorFactory.fromResource(R.drawable.hkjc)));
        mMap.addMarker(new MarkerOptions().position(new LatLng(22.331181, 114.161987)).title("深水&#22487;桂林街").snippet("深水&#22487;桂林街137-139號地下").icon(BitmapDescriptorFactory.fromResource(R.drawable.hkjc)));
        mMap.addMarker(new MarkerOptions().position(new LatLng(22.332045, 114.164822)).title("石硤尾大埔道").snippet("石硤尾大埔道196號嘉順大廈地下及1樓").icon(BitmapDescriptorFactory.fromResource(R.drawable.hkjc)));
        mMap.addMarker(new MarkerOptions().position(new LatLng(22.334907, 114.166288)).title("石硤尾偉智街").snippet("石硤尾偉智街39號寶田大廈地下23至24號舖").icon(BitmapDescriptorFactory.fromResource(R.drawable.hkjc)));
        mMap.addMarker(new MarkerOptions().position(new LatLng(22.338997, 114.156891)).title("長沙灣順寧道").snippet("長沙灣順寧道300-326號順輝大廈地下3-11號舖").icon(BitmapDescriptorFactory.fromResource(R.drawable.hkjc)));
        mMap.addMarker(new MarkerOptions().position(new LatLng(22.339962, 114.153236)).title("長沙灣青山道").snippet("長沙灣青山道459-463號美奇大廈地下").icon(BitmapDescriptorFactory.fromResource(R.drawable.hkjc)));
        mMap.addMarker(new MarkerOptions().position(new LatLng(22.337548, 114.138527)).title("美孚荔灣道").snippet("美孚萬事達廣場1樓86-87號舖").icon(BitmapDescriptorFactory.fromResource(R.drawable.hkjc)));
        mMap.addMarker(new MarkerOptions().position(new LatLng(22.309351, 114.188622)).title("紅磡民裕街").snippet("紅磡民裕街37-39號凱旋工商中心第1期地下").icon(BitmapDescriptorFactory.fromResource(R.drawable.hkjc)));
        mMap.addMarker(new MarkerOptions().position(new LatLng(22.315772, 114.188719)).title("土瓜灣道").snippet("土瓜灣道62A號唯一大廈地下").icon(BitmapDescriptorFactory.fromResource(R.drawable.hkjc)));
        mMap.addMarker(new MarkerOptions().position(new LatLng(22.322176, 114.188855)).title("土瓜灣北帝街").snippet("土瓜灣北帝街79-83號地下").icon(BitmapDescriptorFactory.fromResource(R.drawable.hkjc)));
        mMap.addMarker(new MarkerOptions().position(new LatLng(22.327884, 114.189317)).title("九龍城衙前塱道").snippet("九龍城衙前塱道太子道西404-406號地下").icon(BitmapDescriptorFactory.fromResource(R.drawable.hkjc)));
        mMap.addMarker(new MarkerOptions().position(new LatLng(22.335603, 114.196006)).title("新蒲崗崇齡街").snippet("新蒲崗崇齡街19-21號地下").icon(BitmapDescriptorFactory.fromResource(R.drawable.hkjc)));
        mMap.addMarker(new MarkerOptions().position(new LatLng(22.342092, 114.197096)).title("黃大仙豪苑").snippet("黃大仙龍翔道110號豪苑地下1號舖").icon(BitmapDescriptorFactory.fromResource(R.drawable.hkjc)));
        mMap.addMarker(new MarkerOptions().position(new LatLng(22.343909, 114.197951)).title("黃大仙環鳳街").snippet("黃大仙鳳凰新&#37032;環鳳街8-10號華頌樓地下").icon(BitmapDescriptorFactory.fromResource(R.drawable.hkjc)));
        mMap.addMarker(new MarkerOptions().position(new LatLng(22.329777, 114.205885)).title("九龍灣麗晶").snippet("九龍灣麗晶花園商場1樓132號舖").icon(BitmapDescriptorFactory.fromResource(R.drawable.hkjc)));
        mMap.addMarker(new MarkerOptions().position(new LatLng(22.322542, 114.211141)).title("九龍灣德福").snippet("九龍灣宏開道16號德福大廈1樓4號舖").icon(BitmapDescriptorFactory.fromResource(R.drawable.hkjcstar)));
        mMap.addMarker(new MarkerOptions().position(new LatLng(22.333461, 114.215208)).title("彩雲").snippet("彩雲商場第2期2樓A206號舖").icon(BitmapDescriptorFactory.fromResource(R.drawable.hkjc)));
        mMap.addMarker(new MarkerOptions().position(new LatLng(22.318757, 114.215013)).title("牛頭角").snippet("牛頭角觀塘道257-269號永英樓地下").icon(BitmapDescriptorFactory.fromResource(R.drawable.hkjc)));
        mMap.addMarker(new MarkerOptions().position(new LatLng(22.314249, 114.223378)).title("觀塘康寧道").snippet("觀塘康寧道15-17號裕民大廈地下A舖").icon(BitmapDescriptorFactory.fromResource(R.drawable.hkjc)));
        mMap.addMarker(new MarkerOptions().position(new LatLng(22.316653, 114.225593)).title("觀塘嘉樂街").snippet("觀塘嘉樂街35-43號瑞和樓地下").icon(BitmapDescriptorFactory.fromResource(R.drawable.hkjc)));
        mMap.addMarker(new MarkerOptions().position(new LatLng(22.311114, 114.226065)).title("觀塘廣場").snippet("觀塘開源道68號觀塘廣場地下G15, M20, 116號舖").icon(BitmapDescriptorFactory.fromResource(R.drawable.hkjcstar)));
        mMap.addMarker(new MarkerOptions().position(new LatLng(22.319679, 114.232079)).title("秀茂坪商場").snippet("秀茂坪商場1樓113號舖").icon(BitmapDescriptorFactory.fromResource(R.drawable.hkjc)));
        mMap.addMarker(new MarkerOptions().position(new LatLng(22.308602, 114.234872)).title("藍田啟田").snippet("藍田啟田商場地下1B號舖").icon(BitmapDescriptorFactory.fromResource(R.drawable.hkjc)));
        // Markers are added only here and only once per map-ready callback, so a new map instance
        // starts with none until this method runs again.
        mMap.addMarker(new MarkerOptions().position(new LatLng(22.294702, 114.238345)).title("油塘中心").snippet("油塘中心G28-G52號舖").icon(BitmapDescriptorFactory.fromResource(R.drawable.hkjc)));
        // 新界
        mMap.addMarker(new MarkerOptions().position(new LatLng(22.396795, 113.969764)).title("屯門建榮街").snippet("屯門建榮街24-30號建榮商業大廈地下3-8號舖").icon(BitmapDescriptorFactory.fromResource(R.drawable.hkjc)));
        // Uses the hkjc2 drawable, the only entry with that icon.
        mMap.addMarker(new MarkerOptions().position(new LatLng(22.394682, 113.976969)).title("屯門市廣場").snippet("屯門市廣場第3期地段277號地下").icon(BitmapDescriptorFactory.fromResource(R.drawable.hkjc2)));
        mMap.addMarker(new MarkerOptions().position(new LatLng(22.433988, 113.997314)).title("元朗洪水橋").snippet("元朗洪水橋洪堤路2號錦珊園地下3及5-9號舖").icon(BitmapDescriptorFactory.fromResource(R.drawable.hkjc)));
        mMap.addMarker(new MarkerOptions().position(new LatLng(22.457058, 114.003877)).title("天水圍").snippet("天水圍嘉湖(二期)1樓101舖").icon(BitmapDescriptorFactory.fromResource(R.drawable.hkjc)));
        mMap.addMarker(new MarkerOptions().position(new LatLng(22.444306, 114.026142)).title("元朗青山公路").snippet("元朗青山公路196-202號元朗大廈地下3-4號舖及1樓B室").icon(BitmapDescriptorFactory.fromResource(R.drawable.hkjc)));
        mMap.addMarker(new MarkerOptions().position(new LatLng(22.446402, 114.029882)).title("元朗泰衡街").snippet("元朗泰衡街14-20號大興大廈地下").icon(BitmapDescriptorFactory.fromResource(R.drawable.hkjc)));
        mMap.addMarker(new MarkerOptions().position(new LatLng(22.439902, 114.066864)).title("元朗錦田").snippet("元朗錦田道44-46號永隆樓地下").icon(BitmapDescriptorFactory.fromResource(R.drawable.hkjc)));
        mMap.addMarker(new MarkerOptions().position(new LatLng(22.503329, 114.126663)).title("上水石湖墟").snippet("上水石湖墟新豐路134-140A號A地下").icon(BitmapDescriptorFactory.fromResource(R.drawable.hkjcstar)));
        mMap.addMarker(new MarkerOptions().position(new LatLng(22.498847, 114.143784)).title("粉嶺聯和墟").snippet("粉嶺聯和墟聯昌街1-3號地下").icon(BitmapDescriptorFactory.fromResource(R.drawable.hkjc)));
        mMap.addMarker(new MarkerOptions().position(new LatLng(22.447519, 114.169058)).title("大埔廣褔道").snippet("大埔廣褔道158-172號大埔商業大廈地下").icon(BitmapDescriptorFactory.fromResource(R.drawable.hkjcstar)));
        mMap.addMarker(new MarkerOptions().position(new LatLng(22.452779, 114.170678)).title("大埔廣場").snippet("大埔廣場地下商場7號舖").icon(BitmapDescriptorFactory.fromResource(R.drawable.hkjcstar)));
        mMap.addMarker(new MarkerOptions().position(new LatLng(22.375744, 114.177596)).title("大圍道").snippet("大圍道20-22號恩安樓地下").icon(BitmapDescriptorFactory.fromResource(R.drawable.hkjc)));
        mMap.addMarker(new MarkerOptions().position(new LatLng(22.379903, 114.196999)).title("沙田沙角街").snippet("沙田沙角街7-11號翠華花園地下1-4號舖").icon(BitmapDescriptorFactory.fromResource(R.drawable.hkjc)));
        mMap.addMarker(new MarkerOptions().position(new LatLng(22.425152, 114.231892)).title("馬鞍山廣場").snippet("馬鞍山廣場3樓305號舖").icon(BitmapDescriptorFactory.fromResource(R.drawable.hkjc)));
        mMap.addMarker(new MarkerOptions().position(new LatLng(22.382842, 114.272068)).title("西貢").snippet("西貢褔民路22-40號西貢苑8-10號舖").icon(BitmapDescriptorFactory.fromResource(R.drawable.hkjc)));
        // Coordinates may carry any precision; LatLng takes plain doubles, so the longer values
        // here need no special handling.
        mMap.addMarker(new MarkerOptions().position(new LatLng(22.29423268653866, 114.27016854019153)).title("日出康城").snippet("將軍澳康城路1號康城4樓419號舖").icon(BitmapDescriptorFactory.fromResource(R.drawable.hkjc)));
        mMap.addMarker(new MarkerOptions().position(new LatLng(22.325279, 114.256172)).title("將軍澳寶林").snippet("將軍澳寶林&#37032;寶林商場1樓201-202號舖").icon(BitmapDescriptorFactory.fromResource(R.drawable.hkjc)));
        mMap.addMarker(new MarkerOptions().position(new LatLng(22.311014, 114.258632)).title("將軍澳尚德").snippet("將軍澳TKO Spot 2樓236室").icon(BitmapDescriptorFactory.fromResource(R.drawable.hkjc)));
        mMap.addMarker(new MarkerOptions().position(new LatLng(22.359316, 114.107920)).title("青衣城").snippet("青衣城商場G19-G21號舖").icon(BitmapDescriptorFactory.fromResource(R.drawable.hkjc)));
        mMap.addMarker(new MarkerOptions().position(new LatLng(22.369222, 114.118077)).title("荃灣沙咀道").snippet("荃灣沙咀道301-303號眾安大廈地下").icon(BitmapDescriptorFactory.fromResource(R.drawable.hkjc)));
        // Uses the hkjc3 drawable, the only entry with that icon.
        mMap.addMarker(new MarkerOptions().position(new LatLng(22.374370, 114.114896)).title("荃灣青山道").snippet("荃灣青山公路300-350 號荃錦中心地下B2舖").icon(BitmapDescriptorFactory.fromResource(R.drawable.hkjc3)));
        mMap.addMarker(new MarkerOptions().position(new LatLng(22.368973, 114.122200)).title("荃灣荃富街").snippet("荃灣荃富街富麗商場2樓1號舖").icon(BitmapDescriptorFactory.fromResource(R.drawable.hkjc)));
        mMap.addMarker(new MarkerOptions().position(new LatLng(22.356208, 114.128450)).title("葵芳").snippet("葵芳葵義路15號葵芳閣地下39-A舖").icon(BitmapDescriptorFactory.fromResource(R.drawable.hkjc)));
        mMap.addMarker(new MarkerOptions().position(new LatLng(22.360256, 114.128478)).title("葵涌榮芳路").snippet("葵涌榮芳路3號守運大廈地下至2樓5號舖").icon(BitmapDescriptorFactory.fromResource(R.drawable.hkjc)));
        // Same builder chain as the single-line entries, split across lines; the call order of
        // title, snippet and icon does not matter on MarkerOptions.
        mMap.addMarker(new MarkerOptions().position(new LatLng(22.363230, 114.131499)).title("葵興")
                .snippet("葵興興芳路166-174號新葵興花園2樓21號舖")
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.hkjc)));
        mMap.addMarker(new MarkerOptions().position(new LatLng(22.366700, 114.138788)).title("葵涌大隴街")
                .snippet("葵涌大隴街153號怡勝花園地下5號舖")
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.hkjc)));
        // 離島
        mMap.addMarker(new MarkerOptions().position(new LatLng(22.281542, 113.934692)).title("逸東商場")
                .snippet("東涌逸東&#37032;逸東商場地下 29 號舖")
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.hkjc)));
        // Entries in this last group follow the same pattern and icon as the rest; the grouping
        // comments only organize the list.
        mMap.addMarker(new MarkerOptions().position(new LatLng(22.263937, 114.000819)).title("梅窩")
                .snippet("梅窩碼頭路13號海灣樓A座地下")
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.hkjc)));

        // Last marker added; after this the map holds the whole fixed set and nothing in this
        // class removes or updates them.
        mMap.addMarker(new MarkerOptions().position(new LatLng(22.207539, 114.030354)).title("長洲")
                .snippet("長洲大新後街與山頂道1148號地段59號蓮富苑地下")
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.hkjc)));
        googleMap.setOnMyLocationButtonClickListener(this);
    }
    /**
     * Only delegates to the superclass, so fragment resumption behaves exactly as in
     * AppCompatActivity.
     */
    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
    }
    @Override
    public boolean onMyLocationButtonClick() {
        // Return false so that we don't consume the event and the default behavior still occurs
        // (the camera animates to the user's current position).
        return false;
    }

    /**
     * Sets up the screen and starts the two asynchronous steps, the permission request and the map
     * load, whose results meet in enableMyLocation.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_layout);
        // VANILLA_ICE_CREAM is API level 35; on lower levels no insets listener is installed, so
        // the container keeps the padding and visibility given by its layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // The view that receives the window insets as padding
            View contentView = findViewById(R.id.mappadding);

            // Apply insets listener to the view
            ViewCompat.setOnApplyWindowInsetsListener(contentView, (view, insets) -> applyInsets(view, insets));
        }
        // Only coarse location is checked and requested; setMyLocationEnabled accepts either
        // coarse or fine permission.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // The request code 1 must match the value tested in onRequestPermissionsResult,
            // otherwise a grant would never set permissionGranted.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        } else {
              // With the permission already held, no dialog appears and onRequestPermissionsResult
              // is not called, so onMapReady is what later enables the layer.
              permissionGranted = true;
       }

        // The fragment is looked up by the map id in map_layout, which is why setContentView must
        // run before this line.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // The ready map is delivered later through onMapReady on this activity rather than being
        // returned here.
        mapFragment.getMapAsync(this);
        // 加入流量統計資料
        analytics = FirebaseAnalytics.getInstance(this);
        // Logged with no parameters on every onCreate, so recreating the activity, for example on
        // rotation, records another view_map event.
        analytics.logEvent("view_map", null);
    }

    /**
     * Enables the My Location layer if the coarse location permission has been granted,
     * then moves the camera to the last known position or to a default position.
     */
    @SuppressLint("MissingPermission")
    private void enableMyLocation() {
        // Prints both halves of the gate below so a skipped call can be told apart as missing map
        // or missing permission.
        if (debugEnabled)
            System.out.println ("### PermissionGranted = " + permissionGranted + "/ mMap = " + mMap + "/" );
        // Both conditions are needed: a call before the map is ready, or before permission is
        // granted, returns quietly and relies on the other callback to call again.
        if (mMap != null && permissionGranted) {
            // setMyLocationEnabled can throw if the permission is absent at call time, which is
            // also why the lint check is suppressed on this method.
            try {
                mMap.setMyLocationEnabled(true);
            } catch (Exception e) {
                if (debugEnabled)
                    e.printStackTrace();
                // On failure the method returns before touching the camera, so the map stays where
                // onMapReady left it.
                return;
            }
            Location myLocation = null;
            // 取現在位置
            LocationManager locationManager = (LocationManager)
                    getSystemService(Context.LOCATION_SERVICE);
            // An empty Criteria places no requirements, and passing true limits the choice to
            // enabled providers, so the result is null when every location provider is switched
            // off.
            String provider = locationManager.getBestProvider(new Criteria(), true);
            if (provider != null) {
                // Returns only a cached fix and may be null when the provider has none yet; no new
                // location request is made here.
                myLocation = locationManager.getLastKnownLocation(provider);
                // Unlike the other prints, this one runs regardless of debugEnabled.
                System.out.println ("### myLocation = " + myLocation);
            }

            // The default update recenters without changing zoom; for example, with no provider or
            // no cached fix the camera animates to 22.3183, 114.1722 at whatever zoom it already
            // has.
            CameraUpdate target = CameraUpdateFactory.newLatLng(
                    new LatLng(22.3183, 114.1722)); // 預設位置
            if (debugEnabled)
                System.out.println ("### set Locaiton to MK " + target);
            // With a cached fix, for example at 22.30, 114.17, the default is replaced by an
            // update that centers there and also sets zoom 10.
            if (myLocation != null) {
                target = CameraUpdateFactory.newLatLngZoom(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()), 10);
            }
            // Animated rather than moved, so the transition runs over time instead of jumping.
            mMap.animateCamera(target);
        }
    }
    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Called first so that any fragments that made their own permission requests still receive
        // their results.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for any other request code are ignored and leave permissionGranted unchanged.
        if (requestCode == 1) { // 這個1是在 onCreate 呼叫 requestPermissions時的參數
            // The length check guards an interrupted request, which yields an empty array; index 0
            // is the only permission requested in onCreate.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Enable the my location layer if the permission has been granted.
                permissionGranted = true;
                // If the map is not ready yet this call does nothing, and onMapReady finishes the
                // job later; a denial leaves the flag false and nothing requests the permission
                // again.
                enableMyLocation();
            }
       }
    }

    // Applies the requested window insets as the view's padding and shows the view.
    private static WindowInsetsCompat applyInsets(View view, WindowInsetsCompat insets) {
        // Combining the two type masks gives one Insets value covering both the system bars and
        // any display cutout on each side.
        androidx.core.graphics.Insets insetsToPad = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                        | WindowInsetsCompat.Type.displayCutout());

        // Replaces any padding the view had, so the map content sits inside the bars and cutout.
        view.setPadding(insetsToPad.left, insetsToPad.top, insetsToPad.right, insetsToPad.bottom);
        view.setVisibility(View.VISIBLE);
        // Returning CONSUMED stops the insets from being passed on to child views, so the map
        // inside is not padded a second time.
        return WindowInsetsCompat.CONSUMED;
    }
}
