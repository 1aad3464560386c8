#!/usr/bin/env python3
# Builds fts.db (the app's full-text search file) in every issue folder under publications/:
# an FTS3 table Story(section_name, page_number, id, content) with one row per story hot spot
# of manifest.xml, the content being the text of the story file. Run it after editing an issue.
import os, re, sqlite3, sys
import xml.etree.ElementTree as ET

root = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'publications')
for pub in sorted(os.listdir(root)):
    for date in sorted(os.listdir(os.path.join(root, pub))):
        issue = os.path.join(root, pub, date)
        manifest = os.path.join(issue, 'manifest.xml')
        if not os.path.isfile(manifest):
            continue
        db_path = os.path.join(issue, 'fts.db')
        if os.path.exists(db_path):
            os.remove(db_path)
        db = sqlite3.connect(db_path)
        db.execute('PRAGMA page_size=512')
        db.execute('CREATE VIRTUAL TABLE Story USING fts3(section_name, page_number, id, content)')
        for section in ET.parse(manifest).getroot().iter('section'):
            for page in section.iter('page'):
                for story in page.iter('story'):
                    if story.get('type'):  # puzzles (type crossword or sudoku) are not stories
                        continue
                    with open(os.path.join(issue, 'stories', story.get('filename')), encoding='utf-8') as f:
                        text = ' '.join(re.sub(r'<[^>]+>', ' ', f.read()).split())
                    db.execute('INSERT INTO Story VALUES (?, ?, ?, ?)',
                               (section.get('name'), int(page.get('number')), story.get('id'), text))
        db.commit()
        db.execute('VACUUM')
        db.close()
        print(db_path, file=sys.stderr)
