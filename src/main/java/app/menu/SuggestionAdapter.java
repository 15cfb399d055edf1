/*
 * Shows suggestions backed by either an array or a list and renders each row's text as HTML. For
 * plain items, getView splits the query into words and bolds each word where it appears in the row
 * text. Suggestion items are bolded whole and may also be colored. MatchHelper builds
 * case-insensitive matchers for both jobs and tests a target against a query, keeping split
 * queries in a shared weak cache. The filter returns the full backing data, so filtering never
 * narrows the list.
 */
package app.menu;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.dorderio.invitations.R;

import app.display.ResourceHelper;

import app.core.AppLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import text.search.StringUtils;

public final class SuggestionAdapter<T> extends ArrayAdapter<T> {
   public static final MatchHelper helper = new MatchHelper();
   /**
    * Maps a raw query string to its split words. It is static, so every adapter shares it, and
    * weakly keyed, so an entry can disappear once nothing else holds that query string.
    */
   public static final Map<String, List<String>> cache = new WeakHashMap<>();
   public final SuggestionAdapter<T>.SuggestionFilter filter = new SuggestionFilter();
   /**
    * Trimmed once here, so the query must be non-null, because trim() on null throws.
    */
   public final String trimmedQuery;
   public final boolean wholeWord;
   /**
    * Each constructor sets one of items and suggestions from its argument and sets the other to
    * null; getView and the filter use whichever one is set.
    */
   public final T[] items;
   public final List<T> suggestions;

   public SuggestionAdapter(Context context, String query, T[] items, boolean wholeWord) {
      super(context, R.layout.item_simple_twoline, android.R.id.text1, items);
      this.trimmedQuery = query.trim();
      this.items = items;
      this.suggestions = null;
      this.wholeWord = wholeWord;
   }

   public SuggestionAdapter(Context context, String query, List<? extends T> suggestions, boolean wholeWord) {
      // An unchecked cast to List<T>, so the same list can be passed to ArrayAdapter and kept in
      // suggestions.
      super(context, R.layout.item_simple_twoline, android.R.id.text1, (List<T>)suggestions);
      this.trimmedQuery = query.trim();
      this.items = null;
      this.suggestions = (List<T>)suggestions;
      this.wholeWord = wholeWord;
   }

   @Override
   public Filter getFilter() {
      return this.filter;
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
      if (this.trimmedQuery == null || this.items == null && this.suggestions == null) {
         View defaultView = super.getView(position, convertView, parent);
         return defaultView;
      } else {
         View view = super.getView(position, convertView, parent);
         TextView textView = (TextView)view.findViewById(android.R.id.text1);
         Object element = this.items != null ? this.items[position] : this.suggestions.get(position);
         String suggestion = String.valueOf(element);
         if (element instanceof Suggestion) {
            suggestion = this.wrapBold(suggestion);
            // Color precedence: an explicit color wins. Otherwise a colorAttr equal to
            // R.attr.accent takes the view's accent color, and any other colorAttr is resolved
            // through ResourceHelper. With neither, no font tag is added.
            Integer explicitColor = ((Suggestion)element).color;
            Integer color;
            if (explicitColor == null) {
               Integer colorAttr = ((Suggestion)element).colorAttr;
               if (colorAttr != null && colorAttr == R.attr.accent) {
                  color = ResourceHelper.getViewAccentColor(textView);
               } else if (colorAttr != null) {
                  color = ResourceHelper.getColorResource(textView.getContext(), colorAttr);
               } else {
                  color = null;
               }
            } else {
               color = explicitColor;
            }

            if (color != null) {
               suggestion = "<font color=" + ResourceHelper.toHexString(color) + '>' + suggestion + "</font>";
            }
         } else {
            // Splits on runs of characters that are neither digits nor letters: "new-york!" gives
            // ["new", "york", ""]. Kotlin's Regex.split keeps trailing empty strings, so the loop
            // below removes them.
            List<String> split = new Regex("[^\\d\\p{L}]+").split(this.trimmedQuery, 0);
            // drop trailing empty parts
            List<String> parts = (List)EmptyList.INSTANCE;
            ListIterator<String> partIterator = split.listIterator(split.size());
            while (partIterator.hasPrevious()) {
               if (partIterator.previous().length() != 0) {
                  // After previous(), nextIndex() is the index of the last non-empty part, so take
                  // keeps that part and everything before it. For ["new", "york", ""] the loop
                  // stops at index 1 and takes 2 parts.
                  parts = CollectionsKt.take(split, partIterator.nextIndex() + 1);
                  break;
               }
            }

            ArrayList<String> words = new ArrayList<>();

            // Leading or inner empty parts survive the trimming above, for example from a query
            // like "-a", and are dropped here.
            for(String part : parts) {
               if (part.length() > 0) {
                  words.add(part);
               }
            }

            Iterator<String> wordIterator = words.iterator();

            while(wordIterator.hasNext()) {
               String word = wordIterator.next();
               // Bolds the word wherever it follows a character that is neither a letter nor a
               // digit, keeping that character through $1: "San Jose" with "jo" becomes "San
               // <b>Jo</b>se". A match at the very start has no preceding character, so it is left
               // to the exact pass.
               Matcher wordMatcher = helper.findMatcher(suggestion, word, false);
               suggestion = wordMatcher.replaceAll("$1" + this.wrapBold("$2"));
               // The exact pass also finds text already bolded above, which then ends up in nested
               // bold tags. In whole-word mode only a word at the very start is bolded.
               if (!this.wholeWord || suggestion.regionMatches(true, 0, word, 0, word.length())) {
                  Matcher exactMatcher = helper.findMatcher(suggestion, word, true);
                  if (this.wholeWord) {
                     // The regionMatches check guarantees an occurrence at offset 0, so the first
                     // match replaced is the leading one.
                     suggestion = exactMatcher.replaceFirst(this.wrapBold("$0"));
                  } else {
                     suggestion = exactMatcher.replaceAll(this.wrapBold("$0"));
                  }
               }

               // a bolded "b" also hits the letters of the bold tags themselves; repair them
               if ("b".equals(word) || "B".equals(word)) {
                  // For example, bolding "b" turns each "<b>" into "<<b>b</b>>", and these two
                  // replacements turn it back into the plain tags.
                  suggestion = StringUtils.replaceIgnoreCase(suggestion, "<<b>b</b>>", "<b>", true);
                  suggestion = StringUtils.replaceIgnoreCase(suggestion, "</<b>b</b>>", "</b>", true);
               }
            }
         }

         textView.setText(AppLogger.fromHtmlCompat(suggestion));
         return view;
      }
   }

   /**
    * Also called with "$2" and "$0"; the result is then a replacement template whose group
    * references the Matcher fills in.
    */
   public final String wrapBold(String txt) {
      return "<b>" + txt + "</b>";
   }

   public static final class Suggestion {
      public final String value;
      public final String label;
      public final Integer colorAttr;
      public final Integer color;

      public Suggestion(String value, String label, Integer colorAttr, Integer color, int defaults) {
         // bit 8 of defaults drops the color
         Integer givenColor = (defaults & 8) != 0 ? null : color;
         this.value = value;
         this.label = label;
         this.colorAttr = colorAttr;
         this.color = givenColor;
      }

      @Override
      public String toString() {
         return this.label;
      }

      @Override
      public boolean equals(Object other) {
         if (this == other) {
            return true;
         }
         if (!(other instanceof Suggestion)) {
            return false;
         }
         Suggestion that = (Suggestion)other;
         if (!Objects.equals(this.value, that.value)) {
            return false;
         }
         if (!Objects.equals(this.label, that.label)) {
            return false;
         }
         if (!Objects.equals(this.colorAttr, that.colorAttr)) {
            return false;
         }
         return Objects.equals(this.color, that.color);
      }

      @Override
      public int hashCode() {
         // Calls hashCode on value and label directly, so both must be non-null here; a null
         // colorAttr or color counts as 0.
         int result = this.value.hashCode() * 31;
         result = (result + this.label.hashCode()) * 31;
         result = (result + (this.colorAttr == null ? 0 : this.colorAttr.hashCode())) * 31;
         return result + (this.color != null ? this.color.hashCode() : 0);
      }
   }

   public static final class MatchHelper {
      public MatchHelper() {
      }

      public final Matcher findMatcher(String suggestion, String target, boolean exactly) {
         if (exactly) {
            // Flag 2 is Pattern.CASE_INSENSITIVE, and the quoted target matches anywhere as
            // literal text.
            Pattern compile = Pattern.compile(Pattern.quote(target), 2);
            Matcher matcher = compile.matcher(suggestion);
            return matcher;
         } else {
            // Group 1 is the single separator before the target and group 2 is the target itself;
            // getView's replacement relies on both groups.
            Pattern compile = Pattern.compile("([^\\d\\p{L}])(" + Pattern.quote(target) + ')', 2);
            Matcher matcher = compile.matcher(suggestion);
            return matcher;
         }
      }

      public final boolean matches(String target, String query, boolean wholeWord) {
         // Looks up the raw query, so " a" and "a" are cached separately even though they split
         // into the same words. A blank query yields no words and a false result.
         List<String> words = SuggestionAdapter.cache.get(query);
         if (words == null) {
            String lowerQuery = query.trim().toLowerCase(Locale.getDefault());
            List<String> split = new Regex("[^\\d\\p{L}]+").split(lowerQuery, 0);
            // drop trailing empty parts
            words = (List)EmptyList.INSTANCE;
            ListIterator<String> partIterator = split.listIterator(split.size());
            while (partIterator.hasPrevious()) {
               if (partIterator.previous().length() != 0) {
                  words = CollectionsKt.take(split, partIterator.nextIndex() + 1);
                  break;
               }
            }
            SuggestionAdapter.cache.put(query, words);
         }

         for (String word : words) {
            if (word.length() > 0) {
               boolean found;
               // Whole-word mode uses matches(), which requires the entire target to fit the
               // pattern. For the word "jo", the target "Jo" passes through the exact matcher when
               // the startsWith check also agrees, while "Jose" fails both tests.
               if (wholeWord) {
                  found = SuggestionAdapter.helper.findMatcher(target, word, false).matches()
                     || StringUtils.startsWith(target, word, false, 2) && SuggestionAdapter.helper.findMatcher(target, word, true).matches();
               } else {
                  found = StringsKt.contains(target, word, true);
               }
               if (found) {
                  return true;
               }
            }
         }
         return false;
      }
   }

   public final class SuggestionFilter extends Filter {
      @Override
      public FilterResults performFiltering(CharSequence charSequence) {
         // Ignores the constraint and returns the whole backing array or list; the count is 0 when
         // neither is set.
         FilterResults filterResults = new FilterResults();
         filterResults.values = SuggestionAdapter.this.items != null ? SuggestionAdapter.this.items : SuggestionAdapter.this.suggestions;
         filterResults.count = SuggestionAdapter.this.items != null ? SuggestionAdapter.this.items.length : (SuggestionAdapter.this.suggestions != null ? SuggestionAdapter.this.suggestions.size() : 0);
         return filterResults;
      }

      @Override
      public void publishResults(CharSequence charSequence, FilterResults filterResults) {
         // the list is shown as given, nothing to apply
      }
   }
}
