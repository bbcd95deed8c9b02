/*
 * Handles a click that adds the selected product to the shopping cart. onClick reads the product
 * id and an optional buyLevel from productInfo. A level above 1 first sends a session check to the
 * server, and the user's stored level must reach the product's level. Otherwise, or once that
 * check passes, requestAddCard posts the add-to-cart request. On success it recounts the cart
 * items from the response and stores the total. MainActivity supplies the network calls, the
 * progress dialog and the messages shown along the way.
 */
package com.cyvovo.tvclient.listener;

import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;

import com.cyvovo.tvclient.MainActivity;
import com.cyvovo.tvclient.MainActivity.DataCallback;
import com.cyvovo.tvclient.R;
import com.cyvovo.tvclient.constants.Constants;
import com.cyvovo.tvclient.page.LoginPage;
import com.cyvovo.tvclient.util.AlertUtils;
import com.cyvovo.tvclient.util.DataUtils;
import com.cyvovo.tvclient.util.SharedFileUtil;
import com.cyvovo.tvclient.vo.ParamVo;
import com.cyvovo.tvclient.vo.RequestVo;
import com.cyvovo.tvclient.vo.ResultVo;

import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
public class CartButtonOnClickListener implements OnClickListener{

    private MainActivity parent;
    private Map<String,Object> productInfo;
    private Map<String,Integer> quantityMap;
    private String purType;
    /**
     * pid and buyLevel are reset on every click and then read later by the asynchronous callbacks
     * and by requestAddCard.
     */
    private String pid;
    private int buyLevel;
    
    public CartButtonOnClickListener(MainActivity parent,String purType,Map<String,Object> productInfo,Map<String,Integer> quantityMap){
        this.parent = parent;
        this.purType = purType;
        this.productInfo = productInfo;
        this.quantityMap = quantityMap;
    }
    
    @Override
    public void onClick(View v) {
        pid = String.valueOf(productInfo.get("pid"));
        // String.valueOf turns a missing pid into "null"
        if(productInfo.get("pid")==null||TextUtils.isEmpty(pid)){
            AlertUtils.alert(parent, "您还未选中的任何套装产品！");
            return;
        }
        // Products without a buyLevel entry count as level 1 and skip the session check.
        buyLevel = 1;
        if(productInfo.get("buyLevel")!=null){
            buyLevel = Integer.parseInt(productInfo.get("buyLevel").toString());
            // The check request adds IS_PHONE, CHECK_LEVEL and the stored link cookie to its query
            // string.
            ParamVo paramvo = new ParamVo().put("IS_PHONE", "1").put("CHECK_LEVEL", "3");
            String link = SharedFileUtil.getInstance(parent).getCookie(Constants.COOKIE_LINKDATA);
            String param = paramvo.append(link).toString();
            // Only products above level 1 need the server round trip; level 1 goes straight to the
            // add request.
            if(buyLevel>1){
                parent.showProgressDialog(null);
                String url = "https://authentication.store.example/api/web/query/sessionAuth.json" + param;
                RequestVo reqvo = new RequestVo(url, parent, null, false, false);
                parent.showProgressDialog(null);                        
                parent.getDataFromServer(reqvo, new DataCallback<ResultVo>(){
                    @Override
                    public void processData(ResultVo resultVo, boolean isSuccess) {
                        if(resultVo!=null){
                            Map<String, Object> map = resultVo.getResultMap();
                            if(map.get("status")!=null){
                                String status = map.get("status").toString();
                                // The session is judged only from the first row of the list, and
                                // only when status is "1".
                                if("1".equals(status)&&resultVo.getList()!=null){
                                    Map<String,Object> mapInfo = resultVo.getList().get(0);
                                    if(mapInfo!=null){
                                        if(Integer.parseInt(String.valueOf(mapInfo.get("RESULT_CODE")))==1){
                                            int userLevel = Integer.parseInt(SharedFileUtil.getInstance(parent).getCookie(Constants.COOKIE_USER_LEVEL_ID));
                                            // Example: buyLevel 3 with a stored user level of 2 is
                                            // refused; a user level of 3 or more goes on to
                                            // requestAddCard, which keeps the dialog open for its
                                            // own request.
                                            if(buyLevel>userLevel){                                            
                                                parent.showMessage("等级不足无法购买！");
                                                parent.closeProgressDialog();
                                            }else{
                                                requestAddCard();
                                            }
                                        }else{
                                            // Any RESULT_CODE other than 1 is treated as an
                                            // expired session: the login page opens and the user
                                            // is asked to sign in again.
                                            parent.closeProgressDialog();
                                            new LoginPage(parent,null).init();
                                            parent.showMessage("请重新登录！");
                                        }
                                    }
                                }else{
                                    parent.showMessage("加入购物车失败，请重试！");
                                    parent.closeProgressDialog();
                                }                      
                            }
                        }else{
                            parent.showMessage("加入购物车失败，请重试！");
                            parent.closeProgressDialog();
                        }
                    }
                    
                });
               
            }else{
                requestAddCard();
            }
        }else{
            requestAddCard();
        }
       
       
    }
    
    /**
     * Sends the add-to-cart request for the current pid. The quantity comes from quantityMap's
     * QUANTITY entry, which must be present.
     */
    private void requestAddCard(){
        ParamVo paramvo = new ParamVo();
        paramvo.put("cartType", "0").put("purType", purType).put("pids", pid).put("purQuantity", quantityMap.get("QUANTITY").toString()).put("needCartDetail", "true");
        String link = SharedFileUtil.getInstance(parent).getCookie(Constants.COOKIE_LINKDATA);
        String param = paramvo.append(link).toString();
        String url = parent.getString(R.string.url_add_cart) + param;
        RequestVo reqvo = new RequestVo(url, parent, null, false, false);
        parent.showProgressDialog(null);
        parent.getDataFromServer(reqvo, new DataCallback<ResultVo>(){
            @Override
            public void processData(ResultVo resultVo, boolean flag) {                    
                // Only status "1" counts as success; anything else shows the server's message.
                if("1".equals(resultVo.getStatus())){
                    parent.showMessage("加入购物车成功.");
                    
                    List<Map<String, Object>> list = resultVo.getList();
                    // Example: two sellers with itemCount 2 and 3, one of them with a non-empty
                    // ORDER_PROMOTION SELECT map, give 2 + 3 - 1 = 4.
                    int count=0;
                    // An empty seller list closes the dialog and returns without updating the
                    // stored cart count.
                    if(list.size()==0){parent.closeProgressDialog();return;}
                    for(int i=0;i<list.size();i++){
                        Map<String,Object> perSeller = list.get(i);
                        if(perSeller.get("itemCount")!=null){
                            count+=Integer.parseInt(perSeller.get("itemCount").toString());
                        }
                        
                        Map<String, Object> orderPromotion = (Map<String, Object>) perSeller.get("ORDER_PROMOTION");
                        if(orderPromotion!=null){
                            Map<String,Object> select = (Map<String,Object>)orderPromotion.get("SELECT");
                            if(select.entrySet().size()!=0){
                             count=count-1;   
                            }
                        }
                    }
                    
                    // The recomputed total replaces the stored cart count rather than being added
                    // to it.
                    DataUtils.setShoppingCardCount(parent, count);
                }else{
                    parent.showMessage(resultVo.getMessage());
                }
                // The dialog closes after both the success and the failure branch.
                parent.closeProgressDialog();
            }
        });
    }
    

}
