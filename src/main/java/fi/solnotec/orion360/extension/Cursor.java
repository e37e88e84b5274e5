package fi.solnotec.orion360.extension;

import android.graphics.Color;
import android.os.Bundle;

import fi.solnotec.log.Logger;
import fi.solnotec.math.QuatF;
import fi.solnotec.math.Vec2F;
import fi.solnotec.math.Vec3F;
import fi.solnotec.orion360.OrionContext;
import fi.solnotec.orion360.OrionFragment;
import fi.solnotec.orion360.OrionViewport;
import fi.solnotec.orion360.fx.PieTextureFilter;
import fi.solnotec.orion360.item.OrionSprite;

import java.util.LinkedList;
import java.util.List;

/***
 * Cursor is an {@link OrionFragment} extension component base that implements a
 * cursor with crosshair and progress indicator sprites placed in front of the
 * viewport camera in every bound viewport.  
 * 
 *
 */
public class Cursor extends OrionFragment.ExtensionBase {
   public static final String TAG = new Object(){}.getClass().getEnclosingClass().getSimpleName();
 
   // Attached viewports
   private List<OrionViewport> mViewports = new LinkedList<OrionViewport>();
   
   // Crosshair sprite that is always at center
   private OrionSprite mCrosshair = null;
   private boolean mIsCrosshairEnabled = true;
   private boolean mIsCrosshairActive = false;
   
   // Progress sprite and effect
   private OrionSprite mProgress = null;
   private PieTextureFilter mProgressFX = null;
   private Vec2F mPieOrigin = new Vec2F(0.5f,0.5f);
   private float mPieAnimAngle1From = 0.0f,mPieAnimAngle1To = 0.0f;
   /**
    * Only the second pie angle animates, from 0 to 360 degrees; the first stays at 0.
    */
   private float mPieAnimAngle2From = 0.0f,mPieAnimAngle2To = 360.0f;
   /**
    * The inner colour is opaque white, and the outer colour is the same white with alpha 0.
    */
   private int mPieAmpColorIn = Color.argb(255,255,255,255);
   private int mPieAmpColorOut = Color.argb(0,255,255,255);
   
   private boolean mIsProgressFxEnabled = true;
   private boolean mIsProgressActive = false;
   
   /***
    * Constructs a cursor as child of given Orion fragment.
    * 
    * @param parentFragment
    */
   public Cursor(OrionFragment parentFragment) {
      super(parentFragment);
      Logger.logF();
   }

   /* (non-Javadoc)
    * @see fi.solnotec.orion360.OrionFragment.ExtensionBase#onCreate(android.os.Bundle)
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      Logger.logF();
      
      // Every setter dereferences the sprites and effect created in initialize, so none may be
      // called before onCreate.
      initialize();
   }

   /* (non-Javadoc)
    * @see fi.solnotec.orion360.OrionFragment.ExtensionBase#onDestroy()
    */
   @Override
   public void onDestroy() {
      super.onDestroy();
      
      destroy();
   }

   /* (non-Javadoc)
    * @see fi.solnotec.orion360.OrionFragment.ExtensionBase#onBindViewport(fi.solnotec.orion360.OrionViewport)
    */
   @Override
   public void onBindViewport(OrionViewport vp) {
      super.onBindViewport(vp);
      Logger.logF();
      
      // Viewports are recorded even while nothing is shown, so later bindSprite and bindPieFX
      // calls reach them; items are bound here only if already active.
      mViewports.add(vp);
      if (mIsCrosshairActive)
         vp.bindViewportItem(mCrosshair);
      if (mIsProgressActive)
         vp.bindViewportItem(mProgress);
   }

   /* (non-Javadoc)
    * @see fi.solnotec.orion360.OrionFragment.ExtensionBase#onReleaseViewport(fi.solnotec.orion360.OrionViewport)
    */
   @Override
   public void onReleaseViewport(OrionViewport vp) {
      super.onReleaseViewport(vp);
      Logger.logF();
      // Items are removed before the viewport is forgotten, mirroring onBindViewport.
      if (mIsCrosshairActive)
         vp.removeViewportItem(mCrosshair);
      if (mIsProgressActive)
         vp.removeViewportItem(mProgress);
      mViewports.remove(vp);
   }

   /***
    * Initializes cursor resources.
    */
   public void initialize() {
      Logger.logF();
      mCrosshair = new OrionSprite(OrionSprite.RenderingMode.CAMERA_DISABLED);
      mCrosshair.setFloatingReference(true);
      mProgress = new OrionSprite(OrionSprite.RenderingMode.CAMERA_DISABLED);
      mProgress.setFloatingReference(true);
      mProgressFX = new PieTextureFilter();
      mProgressFX.setFloatingReference(true);
      updateOrionObjects();
   }
   
   /***
    * Destroys cursor resources, should be called when cursor is no longer needed. 
    */
   public void destroy() {
      Logger.logF();
      // setEnabled(false) below releases both items and leaves both enabled flags false, so
      // nothing shows after destroy until re-enabled.
      mCrosshair.setFloatingReference(false);
      mProgress.setFloatingReference(false);
      mProgressFX.setFloatingReference(false);
      setEnabled(false);
   }
   
   /***
    * Sets cursor crosshair to be made from 2D texture given with its resource URI. Updates Orion objects
    * if available. 
    * 
    * @param textureURI
    */
   public void setCrosshairTextureURI(String textureURI) {
      Logger.logF();
      mCrosshair.setTextureURI(textureURI);
      updateOrionObjects();
   }
   
   /***
    * Sets cursor progress indicator to be made from 2D texture given with its resource URI using cursor
    * progress effect. Updates Orion objects if available. 
    * 
    * @param textureURI
    */
   public void setProgressTextureURI(String textureURI) {
      Logger.logF();
      mProgress.setTextureURI(textureURI);
      updateOrionObjects();
   }
   
   /***
    * Sets crosshair scaling factor.    
    * @param scale
    */
   public void setCrosshairScale(float scale) {
      Logger.logF();
      // Applies the same factor on all three axes.
      mCrosshair.setScale(new Vec3F(scale,scale,scale));
   }

   /***
    * Sets progress bar scaling factor.    
    * @param scale
    */
   public void setProgressScale(float scale) {
      Logger.logF();
      mProgress.setScale(new Vec3F(scale,scale,scale));
   }

   /***
    * Enables or disables all cursor objects if available. 
    * 
    * @param enabled
    */
   public void setEnabled(boolean enabled) {
      Logger.logF();
      setCrosshairEnabled(enabled);
      setProgressEnabled(enabled);      
   }
   
   /***
    * Shows or hides crosshair if available. 
    * 
    * @param enabled
    */
   public void setCrosshairEnabled(boolean enabled) {
      Logger.logF();
      mIsCrosshairEnabled = enabled;
      updateOrionObjects();
   }
   
   /**
    * Sets crosshair transparency
    * @param alpha
    */
   public void setCrosshairAlpha(float alpha) {
      mCrosshair.setAmpAlpha(alpha);
   }
   
   /***
    * Shows or hides progress bar if available, resetting its progress.
    * 
    * @param enabled
    */
   public void setProgressEnabled(boolean enabled) {
      Logger.logF();
      mIsProgressFxEnabled = enabled;
      // Both enabling and disabling reset the progress to 0.
      mProgressFX.setAnimationProgress(0.0f);
      updateOrionObjects();
   }
   
   /***
    * Sets progress bar's animation progress. 
    * 
    * @param progress 
    */
   public void setProgress(float progress) {
      mProgressFX.setAnimationProgress(progress);
   }
   
   /***
    * Updates cursor objects as configured. 
    */
   private void updateOrionObjects() {
      Logger.logF();
      // Ensure Android and Orion environment are running
      boolean envReady = false;
      // Without a created fragment, an attached activity and a ready OrionContext, both items are
      // released and are rebound only on a later call here, from a setter or initialize. An empty
      // texture URI also keeps an item unbound even when it is enabled.
      if (mIsFragmentCreated && mFragment!=null && mFragment.getActivity()!=null && OrionContext.isReady()) {
         envReady = true;
      }
      
      // Update sprite if needed
      if (envReady && mIsCrosshairEnabled && mCrosshair.getTextureURI().length()>0)
         bindSprite();
      else
         releaseSprite();

      // Update progress effect if needed
      if (envReady && mIsProgressFxEnabled && mProgress.getTextureURI().length()>0)
         bindPieFX();
      else
         releasePieFX();
   }
   
   /***
    * Binds crosshair sprite as viewport item.
    */
   private void bindSprite() {
      Logger.logF();
      // The active flag keeps repeated updates from binding the item twice; pose and alignment are
      // set only at bind time.
      if (!mIsCrosshairActive) {
         // Crosshair is by default at camera front view direction unit vector
         QuatF rot = new QuatF(1f,0f,0f,0f);
         Vec3F loc = new Vec3F(0f,0f,-1f).rotate(rot);
         mCrosshair.setWorldTranslation(loc);
         mCrosshair.setRotation(rot);

         // Set texture alignment
         mCrosshair.setTextureAlign(4);
         
         for (OrionViewport vp : mViewports)
            vp.bindViewportItem(mCrosshair);
         mIsCrosshairActive = true;
      }
   }
   
   /***
    * Removes crosshair sprite from any viewport items.
    */
   private void releaseSprite() {
      Logger.logF();
      if (mIsCrosshairActive) {
         for (OrionViewport vp : mViewports)
            vp.removeViewportItem(mCrosshair);
         mIsCrosshairActive = false;
      }
   }
   
   /***
    * Binds progress sprite with pie effect as viewport item.
    */
   private void bindPieFX() {
      Logger.logF();
      if (!mIsProgressActive) {
         // Effect parameters are pushed only when binding, not on each update.
         mProgressFX.setPieOrigin(mPieOrigin);
         mProgressFX.setAnimAngle1(mPieAnimAngle1From, mPieAnimAngle1To);
         mProgressFX.setAnimAngle2(mPieAnimAngle2From, mPieAnimAngle2To);
         mProgressFX.setAmpColorIn(mPieAmpColorIn);
         mProgressFX.setAmpColorOut(mPieAmpColorOut);

         QuatF rot = new QuatF(1f,0f,0f,0f);
         Vec3F loc = new Vec3F(0f,0f,-1f).rotate(rot);
         mProgress.setWorldTranslation(loc);
         mProgress.setRotation(rot);
         
         // Set texture alignment and bind effect
         mProgress.setTextureAlign(4);
         // The effect is bound before the sprite reaches any viewport, and releasePieFX releases
         // it only after removal, in the reverse order.
         mProgress.bindFX(mProgressFX);
         
         for (OrionViewport vp : mViewports)
            vp.bindViewportItem(mProgress);
         mIsProgressActive = true;
      }
   }
   
   /***
    * Removes progress sprite from any viewport items and releases its effect.
    */
   private void releasePieFX() {
      Logger.logF();
      if (mIsProgressActive) {
         for (OrionViewport vp : mViewports)
            vp.removeViewportItem(mProgress);
         mProgress.releaseFX();
         mIsProgressActive = false;
      }
   }
   
}
