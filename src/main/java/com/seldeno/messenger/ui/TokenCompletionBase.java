package com.seldeno.messenger.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ReplacementSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.MultiAutoCompleteTextView;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.TokenEventListeners;

/**
 * A text view that holds tokens (chips for people, services, groups or patients) followed by the text being typed
 * (the completion text), which the adapter's filter searches for.
 *
 * Each token stands on a short piece of text covered by a span that draws the token's chip view; deleting any of
 * that text removes the token. Subclasses make the chip views and save the tokens with the view's state.
 */
public abstract class TokenCompletionBase extends MultiAutoCompleteTextView {
	// The text each token stands on
	private static final String TOKEN_TEXT = ", ";

	private static final String STATE_SUPER = "STATE_SUPER";
	private static final String STATE_TOKENS = "STATE_TOKENS";
	private static final String STATE_COMPLETION = "STATE_COMPLETION";

	protected final Map<Object, WeakReference<View>> chipViews = new HashMap<Object, WeakReference<View>>();

	private TokenEventListeners.TokenListener tokenListener;
	private TokenEventListeners.TokenClickListener tokenClickListener;

	// Tokens whose text is being deleted; told to the listener once the change is done
	private final List<TokenSpan> removedSpans = new ArrayList<TokenSpan>();

	private final TextWatcher tokenWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			if (count > 0 && s instanceof Spanned) {
				Spanned text = (Spanned) s;
				int end = start + count;
				for (TokenSpan span : text.getSpans(start, end, TokenSpan.class)) {
					if (text.getSpanStart(span) < end && start < text.getSpanEnd(span) && !removedSpans.contains(span)) {
						removedSpans.add(span);
					}
				}
			}
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable text) {
			if (removedSpans.isEmpty()) {
				return;
			}

			List<TokenSpan> removed = new ArrayList<TokenSpan>(removedSpans);
			removedSpans.clear();
			for (TokenSpan span : removed) {
				int spanStart = text.getSpanStart(span);
				int spanEnd = text.getSpanEnd(span);
				if (spanStart >= 0) {
					// Part of the token's text is gone: take out the rest of it
					text.removeSpan(span);
					if (spanEnd > spanStart) {
						text.delete(spanStart, spanEnd);
					}
				}

				if (tokenListener != null) {
					tokenListener.onTokenRemoved(span.token);
				}
			}
		}
	};

	public TokenCompletionBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTokenizer(new CompletionTokenizer());
		setThreshold(1);
		addTextChangedListener(tokenWatcher);
	}

	/**
	 * The chip view that shows the token.
	 */
	protected abstract View createChipView(Object object);

	/**
	 * The token for text that was typed and not picked from the results.
	 */
	protected abstract Object createPlaceholder(String text);

	/**
	 * The tokens in a form that can be saved with the view's state.
	 */
	protected abstract ArrayList<Serializable> getSerializableObjects();

	/**
	 * The tokens saved by getSerializableObjects.
	 */
	protected abstract ArrayList<Object> deserializeObjects(ArrayList<Serializable> serializableObjects);

	public void setTokenListener(TokenEventListeners.TokenListener listener) {
		tokenListener = listener;
	}

	public void setTokenClickListener(TokenEventListeners.TokenClickListener listener) {
		tokenClickListener = listener;
	}

	// Tokens

	/**
	 * The tokens, in the order they are shown.
	 */
	public List<Object> getObjects() {
		final Editable text = getText();
		TokenSpan[] spans = text.getSpans(0, text.length(), TokenSpan.class);
		Arrays.sort(spans, new Comparator<TokenSpan>() {
			@Override
			public int compare(TokenSpan lhs, TokenSpan rhs) {
				return text.getSpanStart(lhs) - text.getSpanStart(rhs);
			}
		});

		List<Object> objects = new ArrayList<Object>(spans.length);
		for (TokenSpan span : spans) {
			objects.add(span.token);
		}
		return objects;
	}

	public boolean isTokenListEmpty() {
		return getObjects().isEmpty();
	}

	/**
	 * Adds a token after the last one and tells the token listener.
	 */
	public void addToken(Object object) {
		if (object == null) {
			return;
		}

		Editable text = getText();
		SpannableStringBuilder tokenText = new SpannableStringBuilder(TOKEN_TEXT);
		tokenText.setSpan(new TokenSpan(object), 0, tokenText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		text.insert(tokensEnd(text, text.length()), tokenText);
		setSelection(text.length());

		if (tokenListener != null) {
			tokenListener.onTokenAdded(object);
		}
	}

	/**
	 * Removes the token (the token listener is told).
	 */
	public void removeToken(Object object) {
		Editable text = getText();
		for (TokenSpan span : text.getSpans(0, text.length(), TokenSpan.class)) {
			if (span.token.equals(object)) {
				int spanStart = text.getSpanStart(span);
				int spanEnd = text.getSpanEnd(span);
				if (spanStart >= 0 && spanEnd > spanStart) {
					text.delete(spanStart, spanEnd);
				}
			}
		}
	}

	/**
	 * Removes every token (the token listener is told of each).
	 */
	public void clearTokens() {
		Editable text = getText();
		for (TokenSpan span : text.getSpans(0, text.length(), TokenSpan.class)) {
			int spanStart = text.getSpanStart(span);
			int spanEnd = text.getSpanEnd(span);
			if (spanStart >= 0 && spanEnd > spanStart) {
				text.delete(spanStart, spanEnd);
			}
		}
	}

	/**
	 * Can the tokens be tapped (for their options)?
	 */
	public boolean isTokenClickable() {
		return isEnabled();
	}

	/**
	 * Shows every token as not selected (a tapped token is shown selected while its options are open).
	 */
	public void clearTokenSelection() {
		Editable text = getText();
		for (TokenSpan span : text.getSpans(0, text.length(), TokenSpan.class)) {
			span.view.setSelected(false);
		}
		invalidate();
	}

	// Completion text

	/**
	 * The text typed after the tokens, without the spaces around it.
	 */
	public String getCompletionText() {
		Editable text = getText();
		int[] range = completionRange(text);
		return text.subSequence(range[0], range[1]).toString().trim();
	}

	public boolean hasCompletionText() {
		return getCompletionText().length() > 0;
	}

	public void clearCompletionText() {
		Editable text = getText();
		int[] range = completionRange(text);
		if (range[1] > range[0]) {
			text.delete(range[0], range[1]);
		}
	}

	@Override
	protected void performFiltering(CharSequence text, int keyCode) {
		// Always filter the completion text, also when it is empty (subclasses decide what an empty search shows)
		int[] range = completionRange(text);
		performFiltering(text, range[0], range[1], keyCode);
	}

	@Override
	public void onEditorAction(int actionCode) {
		if (actionCode == EditorInfo.IME_ACTION_DONE) {
			// Text that was not picked from the results becomes a placeholder token
			String completion = getCompletionText();
			if (completion.length() > 0) {
				clearCompletionText();
				addToken(createPlaceholder(completion));
			}
		}
		super.onEditorAction(actionCode);
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		InputConnection connection = super.onCreateInputConnection(outAttrs);
		// The view is multi-line (the tokens wrap), yet the keyboard offers its action (Done)
		outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
		return connection;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_UP && tokenClickListener != null && isTokenClickable()) {
			int offset = getOffsetForPosition(event.getX(), event.getY());
			if (offset >= 0) {
				TokenSpan[] spans = getText().getSpans(offset, offset, TokenSpan.class);
				if (spans.length > 0) {
					clearTokenSelection();
					spans[0].view.setSelected(true);
					invalidate();
					tokenClickListener.onTokenClicked(spans[0].token);
					return true;
				}
			}
		}
		return super.onTouchEvent(event);
	}

	// State

	@Override
	public Parcelable onSaveInstanceState() {
		Bundle state = new Bundle();
		state.putParcelable(STATE_SUPER, super.onSaveInstanceState());
		state.putSerializable(STATE_TOKENS, getSerializableObjects());
		state.putString(STATE_COMPLETION, getCompletionText());
		return state;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onRestoreInstanceState(Parcelable state) {
		if (!(state instanceof Bundle)) {
			super.onRestoreInstanceState(state);
			return;
		}

		Bundle bundle = (Bundle) state;
		super.onRestoreInstanceState(bundle.getParcelable(STATE_SUPER));

		// The restored text holds the tokens' text without their spans: put the tokens back in its place
		getText().clear();
		ArrayList<Serializable> tokens = (ArrayList<Serializable>) bundle.getSerializable(STATE_TOKENS);
		if (tokens != null) {
			for (Object token : deserializeObjects(tokens)) {
				addToken(token);
			}
		}
		String completion = bundle.getString(STATE_COMPLETION);
		if (completion != null && completion.length() > 0) {
			getText().append(completion);
		}
	}

	// Positions

	// The end of the last token before the position
	private static int tokensEnd(Spanned text, int position) {
		int end = 0;
		for (TokenSpan span : text.getSpans(0, position, TokenSpan.class)) {
			int spanEnd = text.getSpanEnd(span);
			if (spanEnd <= position && spanEnd > end) {
				end = spanEnd;
			}
		}
		return end;
	}

	// Where the completion text at the cursor starts: after the tokens and spaces before it
	private static int completionStart(CharSequence text, int cursor) {
		int start = text instanceof Spanned ? tokensEnd((Spanned) text, cursor) : 0;
		while (start < cursor && Character.isWhitespace(text.charAt(start))) {
			start++;
		}
		return start;
	}

	// Where the completion text at the cursor ends: at the next token, or the end of the text
	private static int completionEnd(CharSequence text, int cursor) {
		int end = text.length();
		if (text instanceof Spanned) {
			Spanned spanned = (Spanned) text;
			for (TokenSpan span : spanned.getSpans(cursor, text.length(), TokenSpan.class)) {
				int spanStart = spanned.getSpanStart(span);
				if (spanStart >= cursor && spanStart < end) {
					end = spanStart;
				}
			}
		}
		return end;
	}

	private int[] completionRange(CharSequence text) {
		int cursor = getSelectionEnd();
		if (cursor < 0 || cursor > text.length()) {
			cursor = text.length();
		}
		int start = completionStart(text, cursor);
		int end = completionEnd(text, cursor);
		return new int[]{Math.min(start, end), end};
	}

	private static class CompletionTokenizer implements MultiAutoCompleteTextView.Tokenizer {
		@Override
		public int findTokenStart(CharSequence text, int cursor) {
			return completionStart(text, cursor);
		}

		@Override
		public int findTokenEnd(CharSequence text, int cursor) {
			return completionEnd(text, cursor);
		}

		@Override
		public CharSequence terminateToken(CharSequence text) {
			return text;
		}
	}

	/**
	 * Draws a token's chip view in place of the token's text.
	 */
	protected class TokenSpan extends ReplacementSpan {
		final Object token;
		final View view;

		TokenSpan(Object token) {
			this.token = token;
			this.view = createChipView(token);
		}

		private void layoutView() {
			int maxWidth = getWidth() - getPaddingLeft() - getPaddingRight();
			int widthSpec = maxWidth > 0
					? MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			view.measure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		}

		@Override
		public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
			layoutView();
			if (fm != null) {
				// Make the line tall enough for the chip
				int missing = view.getMeasuredHeight() - (fm.descent - fm.ascent);
				if (missing > 0) {
					fm.descent += missing - missing / 2;
					fm.ascent -= missing / 2;
				}
				fm.top = Math.min(fm.top, fm.ascent);
				fm.bottom = Math.max(fm.bottom, fm.descent);
			}
			return view.getMeasuredWidth();
		}

		@Override
		public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
			canvas.save();
			canvas.translate(x, top + (bottom - top - view.getHeight()) / 2f);
			view.draw(canvas);
			canvas.restore();
		}
	}
}
