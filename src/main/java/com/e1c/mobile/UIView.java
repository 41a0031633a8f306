package com.e1c.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.ActionMode;
import android.view.ViewGroup;

import java.util.HashMap;

/**
 * Представление платформы: контейнер, дочерние элементы которого сохраняют рамки, заданные
 * через layout(), и который рисует свою картинку через ContentImage
 */
public class UIView extends ViewGroup implements IView
{
//Представления платформы по их нативным объектам
static HashMap<Long, UIView> sUIViewCache = new HashMap<>();

//Открытый режим действий (контекстное меню выделения)
static ActionMode sActionMode;

boolean mInteractive;
int mContentMode;
ContentImage mContentImage;

UIView(Context aContext)
{
    super(aContext);
    setWillNotDraw(false);
}

public static IView create(long aNativeObject)
{
    UIView aView = new UIView(App.sActivity);
    if (aNativeObject != 0)
        sUIViewCache.put(aNativeObject, aView);
    return aView;
}

static void initStatic()
{
    sUIViewCache.clear();
    sActionMode = null;
}

static void hideActionMode()
{
    if (sActionMode != null)
    {
        sActionMode.finish();
        sActionMode = null;
    }
}

public void setContentImage(Bitmap aImage)
{
    if (aImage == null)
    {
        mContentImage = null;
    }
    else
    {
        mContentImage = new ContentImage();
        mContentImage.set(aImage);
    }
    invalidate();
}

@Override
protected void onLayout(boolean changed, int l, int t, int r, int b)
{
    //Дочерние элементы размещает платформа
}

@Override
protected void onDraw(Canvas aCanvas)
{
    if (mContentImage != null)
        mContentImage.draw(aCanvas, getWidth(), getHeight(), mContentMode, null, 0);
}
}
