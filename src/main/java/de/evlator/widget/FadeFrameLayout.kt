package de.evlator.widget

import android.animation.TimeInterpolator
import android.content.Context
import android.graphics.Canvas
import android.os.SystemClock
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import de.evlator.widgets.R

/**Ein spezielles Layout, das einen eingebetteten Inhalt einblendet oder ausblendet.
 * Touch-Zeiger, die vom eingebetteten Inhalt konsumiert wurden, werden auch nach dem Ausblenden
 *  weiter an den Inhalt gereicht, alle anderen Touch-Eingaben nicht mehr. Dadurch fuehrt das
 *  Ausblenden dieses Layouts nicht zu unbeabsichtigten Touch-Events auf einem darunterliegenden
 *  Element.
 * */
open class FadeFrameLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
                                                     style: Int = 0)
                                                    : FrameLayout(context, attrs, style) {
    companion object {

        /**
         * Bit set while the content counts as shown, including while a fade-in runs; cleared at
         * the start of a fade-out.
         */
        private const val PFLAG_SHOWN = 0x01
        /**
         * Bit set while a fade runs; computeScroll advances alpha only while it is set.
         */
        private const val PFLAG_ANIMATE = 0x02

        private const val sDefaultAnimationDuration = 250
    }


    /**Aktivierte Touch-Zeiger.
     * Wenn das Element eingeblendet ist, werden die vom Inhalt konsumierten Zeiger in diesem Array
     *  gespeichert. Nach dem Ausblenden werden nur noch Eingaben dieser Zeiger an den Inhalt
     *  weitergereicht. */
    private var mActivePointers: IntArray? = null
    /**Anzahl an aktivierten Touch-Zeigern.
     * @see [mActivePointers]. */
    private var mActivePointersLength = 0

    /**Einblendanimationsdauer in Millisekunden. */
    private var mDuration = sDefaultAnimationDuration
    /**Ausblendanimationsdauer in Millisekunden. */
    private var mDurationHide = sDefaultAnimationDuration

    /**Zeitpunkt, an dem die Animation startet.
     * -1: Die Animation startet beim naechsten Animationszug. */
    private var mOffsetTime: Long = -1L
    /**Eigene Flags: [PFLAG_SHOWN] und [PFLAG_ANIMATE]. */
    private var mFlags = 0
    /**
     * Without an interpolator the fade is linear in time.
     */
    private var mInterpolator: TimeInterpolator? = null

    init {
        var lDuration = false
        var lDurationHide = false
        context.theme.obtainStyledAttributes(attrs, R.styleable.FadeFrameLayout, style, 0).apply {
            for (lIndex in 0 until indexCount) {
                val lIdAttribute = getIndex(lIndex)
                if (lIdAttribute == R.styleable.FadeFrameLayout_android_visible) {
                    // Sets the starting state without animation; alpha follows it at the end of
                    // init.
                    mFlags = (mFlags and PFLAG_SHOWN.inv()) or (if (getBoolean(lIdAttribute, false)) PFLAG_SHOWN else 0)
                } else
                    if (lIdAttribute == R.styleable.FadeFrameLayout_android_duration) {
                        // Kept at 1 ms or more because computeScroll divides elapsed time by this
                        // value.
                        mDuration = getInteger(lIdAttribute, sDefaultAnimationDuration).coerceAtLeast(1)
                        lDuration = true
                    } else
                        if (lIdAttribute == R.styleable.FadeFrameLayout_android_interpolator) {
                            val lInterpolatorResId = getResourceId(lIdAttribute, 0)
                            if (lInterpolatorResId != 0)
                                mInterpolator = AnimationUtils.loadInterpolator(context, lInterpolatorResId)
                        } else
                            if (lIdAttribute == R.styleable.FadeFrameLayout_durationHide) {
                                mDurationHide = getInteger(lIdAttribute, sDefaultAnimationDuration).coerceAtLeast(1)
                                lDurationHide = true
                            }
            }
            recycle()
        }
        // If only the fade-in duration is given, the fade-out uses it too.
        if (lDuration && !lDurationHide)
            mDurationHide = mDuration

        alpha = if ((mFlags and PFLAG_SHOWN) == 0) 0.0f else 1.0f
    }

    /**
     * Each frame of the fade is computed here. postInvalidateOnAnimation at the end requests the
     * next frame for as long as the animate flag stays set.
     */
    override fun computeScroll() {
    val lAnimate = (mFlags and PFLAG_ANIMATE) != 0
        if (lAnimate) {
            val lTimeMillis = SystemClock.uptimeMillis()
            // The start time is taken on the first frame, so time between show()/hide() and that
            // frame is not counted. With 250 ms, a frame 100 ms after start gives fraction 0.4.
            if (mOffsetTime == -1L)
                mOffsetTime = lTimeMillis

            var lFraction = if ((mFlags and PFLAG_SHOWN) == 0)
                                ((lTimeMillis - mOffsetTime).toFloat() / mDurationHide).coerceIn(0.0f, 1.0f)
                            else
                                ((lTimeMillis - mOffsetTime).toFloat() / mDuration).coerceIn(0.0f, 1.0f)
            // The end is detected on the raw linear fraction, before the interpolator, so an
            // overshooting interpolator cannot stop the fade early or keep it running. Clearing
            // the flag here makes this the last frame, and it still writes the final alpha.
            if (lFraction == 1.0f) {
                mFlags = mFlags and PFLAG_ANIMATE.inv()
                setWillNotDraw(true)
            }
            mInterpolator?.also { lInterpolator ->
                lFraction = lInterpolator.getInterpolation(lFraction)
            }
            alpha = if ((mFlags and PFLAG_SHOWN) == 0)
                        1.0f - lFraction
                    else
                        lFraction
            if ((mFlags and PFLAG_ANIMATE) != 0)
                postInvalidateOnAnimation()
        }
    }

    override fun dispatchDraw(canvas: Canvas) {
        //Nur darstellen, wenn das Element eingeblendet ist oder gerade animiert wird.
        if ((mFlags and (PFLAG_ANIMATE or PFLAG_SHOWN)) != 0)
            super.dispatchDraw(canvas)
    }

    /**Einblenden des eingebetteten Inhalts. */
    @JvmOverloads
    fun show(force: Boolean = false) {
        if ((mFlags and PFLAG_SHOWN) != 0) {
            if (force) {
                if ((mFlags and PFLAG_ANIMATE) != 0) {
                    mFlags = mFlags and PFLAG_ANIMATE.inv()
                    mOffsetTime = -1L
                    setWillNotDraw(true)
                    alpha = 1.0f
                    invalidate()
                }
            }
            return
        }
        mFlags = mFlags or PFLAG_SHOWN

        // If detached or forced, the view snaps to full alpha because no frames would drive a
        // fade.
        if (!isAttachedToWindow || force) {
            mFlags = mFlags and PFLAG_ANIMATE.inv()
            mOffsetTime = -1L
            setWillNotDraw(true)
            alpha = 1.0f
            invalidate()
        } else
            //Zur Bildschirmanzeige angebracht: animiertes Einblenden
            if ((mFlags and PFLAG_ANIMATE) != 0) {
                // A start time of -1 with the animate flag set means a fade-out was requested but
                // never drew a frame.
                if (mOffsetTime != -1L) {
                    val lTimeMillis = SystemClock.uptimeMillis()
                    //Aktuellen Animationsfortschritt bestimmen, und auf 0 spiegeln.
                    val lTime = lTimeMillis - mOffsetTime
                    val lDurationHide = mDurationHide

                    if (lTime > lDurationHide)
                        mOffsetTime = -1L
                    else {
                        // The fade-in starts at the alpha the fade-out has reached: with fraction
                        // f of the fade-out done, (1 - f) of the fade-in counts as done.
                        mOffsetTime -= mDuration - (mDuration * lTime.toFloat() / lDurationHide).toLong()

                        //Die Animation wird umgekehrt rueckwaertsgehends ablaufbereit gesetzt.
                        mOffsetTime += lTime
                    }
                } else {
                    // A fade-out that never started is dropped and the view shows at full alpha at
                    // once.
                    mFlags = mFlags and PFLAG_ANIMATE.inv()
                    setWillNotDraw(true)
                    alpha = 1.0f
                    invalidate()
                }
            } else {
                // Starts the fade-in from alpha 0. The start time is set on the first frame.
                mFlags = mFlags or PFLAG_ANIMATE
                mOffsetTime = -1L
                setWillNotDraw(false)
                alpha = 0.0f
                invalidate()
            }
    }

    @JvmOverloads
    fun hide(force: Boolean = false) {
        if ((mFlags and PFLAG_SHOWN) == 0) {
            if (force) {
                if ((mFlags and PFLAG_ANIMATE) != 0) {
                    mFlags = mFlags and PFLAG_ANIMATE.inv()
                    mOffsetTime = -1L
                    setWillNotDraw(true)
                    alpha = 0.0f
                    invalidate()
                }
            }
            return
        }
        // The flag is cleared first, so touch handling stops forwarding new pointers while the
        // fade-out still draws.
        mFlags = mFlags and PFLAG_SHOWN.inv()

        //Alle Touchziele werden wieder verfuegbar.
        requestDisallowInterceptTouchEvent(false)

        //Derzeit nicht angebracht: sofort ohne Animation ausblenden.
        if (!isAttachedToWindow) {
            mFlags = mFlags and PFLAG_ANIMATE.inv()
            mOffsetTime = -1L
            setWillNotDraw(true)
            alpha = 0.0f
            invalidate()
        } else
            //Es werden keine Animationen ausgefuehrt.
            if (force) {
                // A forced hide stops any running fade and goes straight to alpha 0.
                if ((mFlags and PFLAG_ANIMATE) != 0) {
                    mFlags = mFlags and PFLAG_ANIMATE.inv()
                    mOffsetTime = -1L
                    setWillNotDraw(true)
                    alpha = 0.0f
                    invalidate()
                } else {
                    alpha = 0.0f
                    invalidate()
                }
            } else
                //Zur Bildschirmanzeige angebracht: animiertes Ausblenden
                if ((mFlags and PFLAG_ANIMATE) != 0) {
                    if (mOffsetTime != -1L) {
                        val lTimeMillis = SystemClock.uptimeMillis()
                        //Aktuellen Animationsfortschritt bestimmen, und auf 0 spiegeln.
                        val lTime = lTimeMillis - mOffsetTime
                        if (lTime >= mDuration)
                            mOffsetTime = -1L
                        else {
                            val lDurationHide = mDurationHide
                            // The fade-out starts at the alpha the fade-in has reached: with
                            // fraction f of the fade-in done, (1 - f) of the fade-out counts as done.
                            mOffsetTime -= lDurationHide - (lDurationHide * lTime.toFloat() / mDuration).toLong() - lTime
                        }
                    } else {
                        // A fade-in that never drew a frame is dropped and the view is hidden at
                        // once.
                        mFlags = mFlags and PFLAG_ANIMATE.inv()
                        setWillNotDraw(true)
                        alpha = 0.0f
                        invalidate()
                    }
                } else {
                    // Starts the fade-out from alpha 1. dispatchDraw keeps drawing children while
                    // the animate flag is set.
                    mFlags = mFlags or PFLAG_ANIMATE
                    mOffsetTime = -1L
                    setWillNotDraw(false)
                    alpha = 1.0f
                    invalidate()
                }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        //Nicht eingeblendet: ein noch aktiver Zeiger wird aus der Liste entfernt und das
        // Ereignis abgefangen.
        return if ((mFlags and PFLAG_SHOWN) == 0)
                    // While hidden, this runs only for events that dispatchTouchEvent matched to a
                    // tracked pointer. Returning true makes ViewGroup cancel the child's touch
                    // target. Removing the pointer here means its later events stop in
                    // dispatchTouchEvent.
                    if (mActivePointersLength > 0) {
                        val lActionPointer = ev.getPointerId(ev.actionIndex)
                        var lFound = false
                        // Removal shifts later entries down, keeping entries 0 until
                        // mActivePointersLength - 1 packed.
                        for (lIndex in mActivePointersLength - 1 downTo 0) {
                            if (mActivePointers!![lIndex] == lActionPointer) {
                                lFound = true
                                //Aus der Liste entfernen
                                //Die restlichen Ziele vorruecken.
                                if (1 + lIndex < mActivePointersLength)
                                    System.arraycopy(mActivePointers!!, 1 + lIndex, mActivePointers!!, lIndex, mActivePointersLength - lIndex - 1)
                                mActivePointersLength--
                                break
                            }
                        }
                        //Gefunden: die Eingabeverarbeitung wird nicht an das eingebettete Element
                        // weitergereicht.
                        lFound || super.onInterceptTouchEvent(ev)
                    } else
                        super.onInterceptTouchEvent(ev)
                else
                    super.onInterceptTouchEvent(ev)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        //Nicht eingeblendet: nur noch Eingaben bereits aktiver Zeiger werden an den Inhalt
        // weitergereicht.
        return if ((mFlags and PFLAG_SHOWN) == 0) {
            // Events of untracked pointers are reported as not handled, so they go to whatever
            // lies below this layout.
            if (mActivePointersLength > 0) {
                val lActionPointer = ev.getPointerId(ev.actionIndex)
                var lFound = false
                for (lIndex in mActivePointersLength - 1 downTo 0) {
                    if (mActivePointers!![lIndex] == lActionPointer) {
                        lFound = true
                        break
                    }
                }
                //Wenn gefunden, so wird der Inhalt dieses FrameLayouts zur Ausfuehrung des
                // Events angewiesen, ohne weitere Eingaben zu konsumieren.
                if (lFound)
                    super.dispatchTouchEvent(ev)
                else
                    false
            } else
                false
        } else
            if (super.dispatchTouchEvent(ev)) {
                // A pointer is tracked only after the content consumed its event.
                val lActionMasked = ev.actionMasked
                // For ACTION_MOVE the action index is 0, so only the pointer at index 0 is checked
                // or added here.
                val lActionPointer = ev.getPointerId(ev.actionIndex)
                //Fingerende, der konsumiert wurde?
                if (lActionMasked == MotionEvent.ACTION_UP
                        || lActionMasked == MotionEvent.ACTION_CANCEL
                        || lActionMasked == MotionEvent.ACTION_POINTER_UP) {
                    // A consumed pointer leaves the list when it goes up or is cancelled.
                    for (lIndex in mActivePointersLength - 1 downTo 0)
                        if (mActivePointers!![lIndex] == lActionPointer) {
                            //Die folgenden Zeiger rutschen im Array hoch, sodass der Zeiger
                            // nunmehr ignoriert wird.
                            if (1 + lIndex < mActivePointersLength)
                                System.arraycopy(mActivePointers!!, 1 + lIndex, mActivePointers!!, lIndex, mActivePointersLength - lIndex - 1)
                            mActivePointersLength--
                            return true
                        }
                } else {
                    //Aktuellen Zeiger suchen
                    for (lIndex in mActivePointersLength - 1 downTo 0)
                        //Dieser Zeiger ist bereits bekannt.
                        if (mActivePointers!![lIndex] == lActionPointer)
                            return true

                    //Nicht gefunden: Zeiger hinzufuegen, die Liste wird bei Bedarf vergroessert.
                    if (mActivePointers == null)
                        // The list grows one slot at a time. Its capacity never shrinks; only
                        // mActivePointersLength goes down.
                        mActivePointers = IntArray(1)
                    else
                        if (mActivePointers!!.size == mActivePointersLength)
                            mActivePointers = mActivePointers!!.copyOf(1 + mActivePointersLength)
                    mActivePointers!![mActivePointersLength] = lActionPointer
                    mActivePointersLength++
                }
                true
            } else
                false
    }

    /**Das Layout ist komplett ausgeblendet, wenn es nicht eingeblendet ist und sich derzeit nicht
     * im Prozess des Ein- bzw. Ausblendens befindet.
     * @return true, wenn das Layout nicht eingeblendet ist und nicht animiert wird. */
    fun isCompletelyHidden(): Boolean {
        return (mFlags and (PFLAG_ANIMATE or PFLAG_SHOWN)) == 0
    }

    /**Nicht eingeblendet.
     * @return true, wenn nicht eingeblendet. */
    fun isHidden(): Boolean {
        return (mFlags and PFLAG_SHOWN) == 0
    }

    override fun onDetachedFromWindow() {
        // A running fade jumps to its end state. The timing would be stale after reattaching, and
        // no frames arrive while detached.
        if ((mFlags and PFLAG_ANIMATE) != 0) {
            mFlags = mFlags and PFLAG_ANIMATE.inv()
            mOffsetTime = -1L
            setWillNotDraw(true)
            alpha = if ((mFlags and PFLAG_SHOWN) == 0) 0.0f else 1.0f
            invalidate()
        }
        super.onDetachedFromWindow()
    }
}
